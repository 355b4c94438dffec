package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

/**
 * Lets the base adapter bind the mapped columns, then shows the "time" column (seconds) as a
 * relative time.
 */
public class NewsCursorAdapter extends SimpleCursorAdapter {

    Context context_;
    Cursor cursor_;

    public NewsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        context_ = context;
        cursor_ = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view != null && cursor_ != null && cursor_.moveToPosition(position)) {
            TextView time = (TextView) view.findViewById(R.id.news_list_item_time);
            time.setText(Utils.getRelativeDateTimeString(context_, cursor_.getInt(cursor_.getColumnIndex("time"))));
        }
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor_ = c;
        return super.swapCursor(c);
    }
}
