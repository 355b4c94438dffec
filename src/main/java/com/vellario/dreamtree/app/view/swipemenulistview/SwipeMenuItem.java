/*
 * Holds one swipe menu button's look. SwipeMenuListView reads these fields when it builds each
 * row's menu.
 */
package com.vellario.dreamtree.app.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    Drawable background_;
    /**
     * Pixels, used as the button's layout width. The icon is drawn above the title text.
     */
    int width_;
    int icon_;
    int titleColor_;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        background_ = background;
    }

    public void setWidth(int width) {
        width_ = width;
    }

    public void setIcon(int resId) {
        icon_ = resId;
    }

    public void setTitleColor(int color) {
        titleColor_ = color;
    }
}
