/*
 * Shows full-screen, swipeable images from the string list passed under the Intent.ACTION_VIEW
 * key, starting at DEFAULT_POSITION. When there is more than one image and SHOW_INDICATOR is not
 * false, a row of radio buttons marks the current page. The page-change listener keeps that row in
 * step by finding the button whose tag equals the page index.
 */
package com.vellario.dreamtree.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.adapter.ImagePagerAdapter;
import com.vellario.dreamtree.app.view.HackyViewPager;

import java.util.ArrayList;

public class ImageViewActivity extends StatisticsActivity {

    ArrayList<String> images_;
    HackyViewPager pager;

    ImagePagerAdapter adapter_;

    public static final String DEFAULT_POSITION = "default_position";
    public static final String SHOW_INDICATOR = "show_indicator";

    boolean showIndicator_;
    int defaultPosition_;

    RadioGroup radioGroup_;

    Button back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature has to be requested before setContentView, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_view);

        Intent intent = getIntent();
        if (intent == null || intent.getStringArrayListExtra(Intent.ACTION_VIEW) == null) {
            throw new RuntimeException("Image files is required.");
        } else {
            // Copied into a new list, so the pager adapter works on this activity's own list.
            images_ = new ArrayList<String>(intent.getStringArrayListExtra(Intent.ACTION_VIEW));
        }

        // With a single image showIndicator_ stays false whatever the extra says. With several
        // images it defaults to true.
        if (intent != null && images_.size() > 1) {
            showIndicator_ = intent.getBooleanExtra(SHOW_INDICATOR, true);
        }

        defaultPosition_ = intent.getIntExtra(DEFAULT_POSITION, 0);

        radioGroup_ = (RadioGroup)findViewById(R.id.activity_image_view_page_indicator);

        adapter_ = new ImagePagerAdapter(this, images_);
        pager = (HackyViewPager)findViewById(R.id.activity_image_view_pager);
        pager.setAdapter(adapter_);
        pager.setCurrentItem(defaultPosition_);

        back = (Button)findViewById(R.id.activity_image_view_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (showIndicator_) {
            setUpIndicator(images_.size());
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setIndicatorSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setUpIndicator(int total) {
        radioGroup_.setVisibility(View.VISIBLE);
        // The sizes and margin are in pixels, and this one params object is shared by every
        // indicator button.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(16,16);
        layoutParams.setMargins(16,0,0,0);
        for (int i=0;i<total;++i) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View radioButton = inflater.inflate(R.layout.indicator_item,null);
            // The string form of the index is the tag that setIndicatorSelection later looks up.
            radioButton.setTag(Integer.toString(i));
            radioGroup_.addView(radioButton, layoutParams);
            if (i == defaultPosition_) {
                ((RadioButton)radioButton).setChecked(true);
            }
        }
    }

    private void setIndicatorSelection(int current) {
        // Checking a button inside the RadioGroup clears the previously checked one, so only the
        // current page stays marked.
        View radioButton = radioGroup_.findViewWithTag(Integer.toString(current));
        // The lookup returns null when the indicator was never set up, and then nothing changes.
        if (radioButton != null) {
            ((RadioButton)radioButton).setChecked(true);
        }
    }

}
