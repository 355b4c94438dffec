/*
 * Lets the user pick a birthday on a DatePicker and returns it to the caller. The start date comes
 * from EXTRA_ORIGINAL_CONTENT as seconds since the epoch, and a missing or zero value falls back
 * to Utils.currentTimestamp(). The Done button puts the chosen date under "birthday" as seconds at
 * local midnight, sets RESULT_OK and finishes.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SetChildBirthdayActivity extends StatisticsActivity {
    public static final String EXTRA_ORIGINAL_CONTENT = "original_content";

    DatePicker picker_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_child_birthday);

        Utils.setCustomViewWithTextAndBack(this, getString(R.string.done), new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("birthday", getTimestamp());
                setResult(RESULT_OK, intent);
                finish();

                // hide input method when the activity is finished
                try {
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // getCurrentFocus can return null, and any exception here is ignored, so the
                    // result already set is not affected.
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
            }
        });

        picker_ = (DatePicker) findViewById(R.id.activity_set_child_birthday_picker);

        // A value of 0 is treated as "no date given".
        long defaultDate = getIntent().getLongExtra(EXTRA_ORIGINAL_CONTENT, 0);
        if (defaultDate == 0) {
            defaultDate = Utils.currentTimestamp();
        }

        setDefaultDate(defaultDate);
    }

    /**
     * Get timestamp of the selected date
     *
     * @return timestamp
     */
    private long getTimestamp() {
        // Uses local midnight of the chosen day; DatePicker months start at 0, so 5 January 2020
        // is passed as year 2020, month 0, day 5.
        GregorianCalendar c = new GregorianCalendar(picker_.getYear(), picker_.getMonth(), picker_.getDayOfMonth(), 0, 0, 0);
        // Divides by 1000 to turn milliseconds into the seconds used by the input extra.
        return c.getTimeInMillis() / 1000l;
    }

    /**
     * Set default date
     *
     * @param t timestamp
     */
    private void setDefaultDate(long t) {
        GregorianCalendar c = new GregorianCalendar();
        // The input is in seconds, so it is multiplied by 1000 for milliseconds. Calendar.MONTH
        // starts at 0, just as DatePicker expects.
        c.setTimeInMillis(t * 1000);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        picker_.updateDate(year, month, day);
    }
}
