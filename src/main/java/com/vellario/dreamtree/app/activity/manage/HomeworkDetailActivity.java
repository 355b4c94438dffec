/*
 * Shows one homework entry read from the local homework table. The row's URI comes from an intent
 * extra whose key is the string form of HomeworkProvider.CONTENT_URI. A CursorLoader queries that
 * single row, and onLoadFinished fills the text views and hands the stored image list to
 * Utils.showImagePager with the pager and its indicator. When the row is no longer there, the
 * screen closes.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.Homework;
import com.vellario.dreamtree.app.provider.HomeworkProvider;

/**
 * One homework from the local table, with its images in a pager.
 */
public class HomeworkDetailActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    Uri uri_;
    TextView content;
    TextView className;
    TextView time;
    ViewPager pager;
    RadioGroup indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_homework_detail);
        setContentView(R.layout.activity_homework_detail);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        // The value of this extra is the URI of one homework row, which the loader queries
        // directly.
        uri_ = Uri.parse(intent.getStringExtra(HomeworkProvider.CONTENT_URI.toString()));

        content = (TextView) findViewById(R.id.activity_homework_detail_content);
        className = (TextView) findViewById(R.id.activity_homework_detail_class_name);
        time = (TextView) findViewById(R.id.activity_homework_detail_time);
        pager = (ViewPager) findViewById(R.id.activity_homework_detail_pager);
        indicator = (RadioGroup) findViewById(R.id.activity_homework_detail_page_indicator);
        getLoaderManager().initLoader(LoaderIdentifier.HOMEWORK_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"content", "images", "time", "class_name"};
        // uri_ already points at one row, so no selection or sort order is needed.
        return new CursorLoader(this, uri_, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The list wipes the table on every refresh, so the row may be gone.
        if (c == null || !c.moveToFirst()) {
            finish();
            return;
        }
        content.setText(c.getString(c.getColumnIndex("content")));
        className.setText(c.getString(c.getColumnIndex("class_name")));
        time.setText(Utils.getRelativeDateTimeString(this, c.getLong(c.getColumnIndex("time"))));
        // The images column holds a string that Homework.images turns into the list the pager
        // shows.
        Utils.showImagePager(this, pager, indicator, Homework.images(c.getString(c.getColumnIndex("images"))));
    }

    /**
     * Nothing to release here: the views were filled with copied values and no cursor reference is
     * kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
