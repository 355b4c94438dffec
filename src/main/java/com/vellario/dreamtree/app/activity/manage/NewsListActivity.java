package com.vellario.dreamtree.app.activity.manage;

import android.os.Bundle;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.fragment.NewsListFragment;

/**
 * Host for NewsListFragment, which sets the title and the header bar itself.
 */
public class NewsListActivity extends StatisticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        if (savedInstanceState == null) {
            int type = getIntent().getIntExtra(AddNewsActivity.EXTRA_NEWS_TYPE, 1);
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_news_list_container, NewsListFragment.create(type))
                    .commit();
        }
    }
}
