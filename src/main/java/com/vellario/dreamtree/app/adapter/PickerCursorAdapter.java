/*
 * Extends SimpleCursorAdapter's column-to-view binding with an avatar image per row. getView lets
 * the superclass bind the mapped columns first, then moves its own reference to the cursor to that
 * row and loads the avatar column through Picasso at 200 by 200 pixels. swapCursor updates that
 * reference so both binding steps read the same cursor.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

public class PickerCursorAdapter extends SimpleCursorAdapter {

    Context context_;
    Cursor cursor_;

    public PickerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        context_ = context;
        cursor_ = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The superclass binds the from/to columns and handles reuse of convertView.
        View view =  super.getView(position, convertView, parent);

        // Without a cursor, or when the position can't be reached, the row keeps only the
        // superclass binding.
        if ( view != null && cursor_ != null && cursor_.moveToPosition(position)) {
            ImageView iv = (ImageView) view.findViewById(R.id.picker_item_avatar);
            // The cursor must include an avatar column; its index is looked up again for every
            // row.
            String path = Utils.getImagePath(cursor_.getString(cursor_.getColumnIndex("avatar")));

            if (!TextUtils.isEmpty(path)) {

                Picasso.with(context_).load(path)
                        .resize(200, 200)
                        .centerInside()
                        .placeholder(R.drawable.placeholder)
                        .into(iv);

            } else {
                // No avatar: drop what the recycled row showed or was still loading.
                Picasso.with(context_).cancelRequest(iv);
                iv.setImageResource(R.drawable.placeholder);
            }
        }
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Kept in step with the superclass so getView reads the same cursor the superclass binds
        // from.
        cursor_ = c;
        return super.swapCursor(c);
    }
}
