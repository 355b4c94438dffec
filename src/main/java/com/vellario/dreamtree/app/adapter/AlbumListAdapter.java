/*
 * Binds rows of an image cursor to album list items showing a thumbnail, the bucket display name
 * and an "image_count" value. The adapter keeps its own reference to the cursor, updated in
 * swapCursor. getView reads columns from that cursor by position on top of the parent's binding.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

public class AlbumListAdapter extends SimpleCursorAdapter {
    Context context_;
    /**
     * Own copy of the cursor, read directly in getView; it must track whatever cursor the parent
     * adapter holds.
     */
    Cursor cursor_;

    public AlbumListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        context_ = context;
        cursor_ = cursor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            // Fresh views come from the parent's inflation and binding. The holder caches the
            // three child views so recycled views skip findViewById.
            view = super.getView(position, convertView, parent);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView)view.findViewById(R.id.album_list_item_name);
            holder.count = (TextView)view.findViewById(R.id.album_list_item_count);
            holder.thumb = (ImageView)view.findViewById(R.id.album_list_item_thumb);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder)view.getTag();
        ImageView imageView = holder.thumb;
        // The scale type is set on every bind, so a recycled view gets the same setting.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // moveToPosition fails for out-of-range positions, which leaves the view as the parent
        // returned it.
        if (cursor_ != null && cursor_.moveToPosition(position)) {
            String path = cursor_.getString(cursor_.getColumnIndex(MediaStore.Images.Media.DATA));
            if (!TextUtils.isEmpty(path)) {
                // The row's file path is turned into a thumbnail path before loading; the
                // placeholder shows until the image arrives.
                Glide.with(context_).load(Utils.getThumbnailPath(path)).centerCrop().placeholder(R.drawable.placeholder).crossFade().into(imageView);
            }
            holder.name.setText(cursor_.getString(cursor_.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
            // The count is read as a string from a column named "image_count", which the cursor's
            // query must supply.
            holder.count.setText(cursor_.getString(cursor_.getColumnIndex("image_count")));
        }

        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Updated before delegating so getView reads the new cursor; passing null makes getView
        // skip its own binding.
        cursor_ = c;
        return super.swapCursor(c);
    }

    static class ViewHolder {
        TextView name;
        TextView count;
        ImageView thumb;
    }
}
