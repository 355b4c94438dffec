/*
 * Shows one thumbnail per string item. Each row's image view first gets the placeholder. The item
 * is then mapped through Utils.getThumbnailPath and loaded with Picasso as a square,
 * centre-cropped image. The list passed to the constructor is also kept, so hasItem and getItems
 * read the same list object the adapter was built on.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;

/**
 * Thumbnails of image paths or URLs; the layout's image view is thumb_image_simple_item_1.
 */
public class ThumbImageAdapter extends ArrayAdapter<String> {

    Context context_;
    int layout_;
    /**
     * The same list reference handed to the superclass, not a copy.
     */
    ArrayList<String> items_;

    public ThumbImageAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
        items_ = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context_).inflate(layout_, parent, false);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.thumb_image_simple_item_1);
        // Reset before any load so a recycled row does not keep showing the previous item's
        // picture, and so an item with no path still shows the placeholder.
        image.setImageResource(R.drawable.placeholder);
        String path = Utils.getThumbnailPath(getItem(position));
        // TextUtils.isEmpty is true for null as well as "", so neither case starts a Picasso
        // request.
        if (!TextUtils.isEmpty(path)) {
            Picasso.with(context_)
                   .load(path)
                   .resizeDimen(R.dimen.size_90, R.dimen.size_90)
                   .centerCrop()
                   .placeholder(R.drawable.placeholder)
                   .into(image);
        }

        return convertView;
    }

    public boolean hasItem(String path) {
        // Uses String.equals through List.contains, so a path matches only if it is exactly equal
        // to an item.
        return items_.contains(path);
    }

    public ArrayList<String> getItems() {
        return items_;
    }
}
