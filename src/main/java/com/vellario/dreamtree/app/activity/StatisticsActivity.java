package com.vellario.dreamtree.app.activity;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the screens that report their sessions to Umeng analytics.
 */
public class StatisticsActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause below, so Umeng can time each period the screen is in the
        // foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
