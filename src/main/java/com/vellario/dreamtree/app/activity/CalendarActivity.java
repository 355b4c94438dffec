/*
 * Shows a date picker limited to the range from now to eight days ahead. Tapping "Done" returns
 * the selected date as epoch milliseconds under "time" with RESULT_OK. A caller may preselect a
 * date by passing "time" as an int count of seconds, and -1 or a missing extra means today.
 */
package com.vellario.dreamtree.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.squareup.timessquare.CalendarPickerView;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends Activity
{

	private CalendarPickerView calendarView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);

		setTitle(R.string.chose_date);
		
		Utils.setCustomViewWithTextAndBack(this,
				getString(R.string.done),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
                        long currentSelectTime = calendarView.getSelectedDate().getTime();
						Intent data = new Intent();
                        data.putExtra("time",currentSelectTime);
                        setResult(RESULT_OK,data);
                        finish();
						
					}
				});
		
		
		
		// The input is in seconds and held as an int, while the returned "time" is in milliseconds
		// as a long.
		int selectTime = getIntent().getIntExtra("time", -1);

		calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);

        Calendar maxDate = Calendar.getInstance();
        // The selectable range runs from today to eight days ahead.
        maxDate.add(Calendar.DATE, 8);

        Calendar minDate = Calendar.getInstance();

        try{
            if(selectTime==-1){
                calendarView.init(minDate.getTime(), maxDate.getTime()).withSelectedDate(new Date());
            }else {
                // The 1000L literal promotes the product to long. A value such as 1700000000 times
                // an int 1000 would overflow int.
                calendarView.init(minDate.getTime(), maxDate.getTime()).withSelectedDate(new Date(selectTime*1000L));
            }
        }catch (Exception e){
            // If preselecting the given date throws, for example because it falls outside the
            // allowed range, the picker is set up again with today selected.
            calendarView.init(minDate.getTime(), maxDate.getTime()).withSelectedDate(new Date());
        }

	}
}
