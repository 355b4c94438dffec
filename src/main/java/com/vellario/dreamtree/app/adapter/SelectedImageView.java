package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Gallery cell that remembers the file path of the image it shows.
 */
public class SelectedImageView extends ImageView {

    String selectedTag_;

    public SelectedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedTag(String path) {
        selectedTag_ = path;
    }

    public String getSelectedTag() {
        return selectedTag_;
    }
}
