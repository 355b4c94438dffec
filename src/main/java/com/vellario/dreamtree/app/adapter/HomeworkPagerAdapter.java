/*
 * Supplies a ViewPager with one page per image path in the list it is given, each page inflated
 * fresh and filled through Picasso. instantiateItem builds a page and adds it to the container,
 * destroyItem removes it, and isViewFromObject matches them because the page view itself is
 * returned as the key object. Tapping a page whose path is non-empty opens ImageViewActivity with
 * the whole list and the tapped index, so the viewer starts on the same image.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.ImageViewActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeworkPagerAdapter extends PagerAdapter {

    Context context_;
    /**
     * Holds the caller's list itself, not a copy; the initial empty list is always replaced by the
     * constructor.
     */
    List<String> images_ = new ArrayList<>();

    public HomeworkPagerAdapter(Context context, List<String> images) {
        context_ = context;
        images_ = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent because the container add below attaches it; the same view is
        // returned as the page key.
        View view = LayoutInflater.from(context_).inflate(R.layout.homework_pager_item, null);
        ImageView iv = (ImageView) view.findViewById(R.id.image_view_list_item_1);
        String url = images_.get(position);
        // The raw path is kept as the tag even when empty; an empty path still yields a blank
        // page, just with no image and no click handler.
        iv.setTag(url);

        if (!TextUtils.isEmpty(url)) {
            // The stored path goes through Utils.getImagePath before loading, and centerInside
            // scales the image to fit within the size_394 by size_640 dimensions without cropping.
            Picasso.with(context_).load(Utils.getImagePath(url))
                .resizeDimen(R.dimen.size_394, R.dimen.size_640)
                .centerInside()
                .placeholder(R.drawable.placeholder)
                .into(iv);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context_, ImageViewActivity.class);
                    intent.putStringArrayListExtra(Intent.ACTION_VIEW, (ArrayList<String>)images_);
                    intent.putExtra("default_position", position);
                    context_.startActivity(intent);
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View)view);
    }

    @Override
    public int getCount() {
        return images_.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
