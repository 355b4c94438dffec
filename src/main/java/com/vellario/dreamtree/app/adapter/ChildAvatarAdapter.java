/*
 * Shows a child's avatar thumbnail for each cursor row, inflating the layout itself instead of
 * calling the superclass's getView, so its column binding is not applied. The avatar column names
 * a file in the app's image directory; the file is loaded only when it exists on disk, otherwise
 * the default child avatar stays. swapCursor keeps cursor_ matched to the superclass's cursor.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

import java.io.File;

public class ChildAvatarAdapter extends SimpleCursorAdapter {

    Context context_;
    Cursor cursor_;
    int layout_;

    public ChildAvatarAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        context_ = context;
        cursor_ = c;
        layout_ = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        // Only a freshly inflated view gets a ViewHolder; a recycled view already carries its
        // holder as its tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context_);
            view = inflater.inflate(layout_, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.thumb = (ImageView) view.findViewById(R.id.child_avatar_list_item_image);

            view.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) view.getTag();
        ImageView _avatar = viewHolder.thumb;
        // The default is set first so a recycled row, or a row whose file is missing, never keeps
        // another child's image.
        _avatar.setImageResource(R.drawable.ic_child_avatar);

        if (cursor_ != null && cursor_.moveToPosition(position)) {
            String name = cursor_.getString(cursor_.getColumnIndex("avatar"));
            File filename = new File(Utils.getImageDirectory(context_), name);
            if(filename.exists()) {
                Picasso.with(context_).load(filename).resizeDimen(R.dimen.size_37, R.dimen.size_37).centerCrop().placeholder(R.drawable.ic_child_avatar).into(_avatar);
            }
        }

        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor_ = c;
        return super.swapCursor(c);
    }

    /**
     * Caches the single ImageView so findViewById runs once per inflated view.
     */
    static class ViewHolder {
        ImageView thumb;
    }

}
