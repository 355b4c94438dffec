/*
 * Date picker dialog that starts on today's date and remembers the chosen day. When built with a
 * text view and a listener, it writes the formatted date into the view and then calls the
 * listener.
 */
package com.vellario.dreamtree.app.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    // Initialize the calendar
    Calendar calendar_ = GregorianCalendar.getInstance();
    /**
     * Null when the system rebuilds the dialog, so a choice is then only stored.
     */
    TextView view_;
    Context context_;
    OnDataSetListener listener_;
    private int year_, month_, day_;
    private long timeInMillis;

    /**
     * Called after the text view shows the new date.
     */
    public interface OnDataSetListener {

        void onDataSet();
    }

    /**
     * The system rebuilds the dialog through this constructor, without a text view or listener.
     */
    public DatePickerFragment() {
        year_ = calendar_.get(Calendar.YEAR);
        month_ = calendar_.get(Calendar.MONTH);
        day_ = calendar_.get(Calendar.DAY_OF_MONTH);

        // Keeps the current time of day; onDateSet changes only the date fields, so the timestamp
        // keeps that time.
        timeInMillis = calendar_.getTimeInMillis();
    }

    @SuppressLint("ValidFragment")
    public DatePickerFragment(Context context, TextView view, OnDataSetListener listener) {
        this();
        view_ = view;
        context_ = context;
        listener_ = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opens on the stored values, which start as today.
        return new DatePickerDialog(getActivity(), this, year_, month_, day_);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        year_ = year;
        month_ = month;
        day_ = day;
        // Months are zero-based as the dialog delivers them, so March arrives as 2.
        calendar_.set(Calendar.YEAR, year);
        calendar_.set(Calendar.MONTH, month);
        calendar_.set(Calendar.DAY_OF_MONTH, day);
        timeInMillis = calendar_.getTimeInMillis();
        // A rebuilt dialog has no text view or listener to tell.
        if (view_ != null) {
            String display = DateUtils.formatDateTime(context_, timeInMillis, DateUtils.FORMAT_SHOW_DATE);
            view_.setText(display);
            listener_.onDataSet();
        }

    }

    public int getYear() {
        return year_;
    }

    public int getMonth() {
        return month_;
    }

    public int getDay() {
        return day_;

    }

    /**
     * Milliseconds become whole seconds cast to int; 1,500,000,000,999 ms gives 1,500,000,000.
     */
    public int getTimestamp() {
        return (int) (timeInMillis / 1000);
    }

}
