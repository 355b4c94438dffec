/*
 * Styles a TextView from a ToolTip: a background with 4 dp rounded corners in the tip's colour,
 * centred text in its text colour, and 16 dp side and 8 dp vertical padding. ToolTipRelativeLayout
 * creates and places it. Callers attach a click callback with setOnToolTipViewClickedListener and
 * take the tip down with remove.
 */
package com.vellario.dreamtree.app.view.supertooltips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small rounded label shown by ToolTipRelativeLayout; a tap calls the listener.
 */
public class ToolTipView extends TextView {

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    public ToolTipView(Context context, ToolTip toolTip) {
        super(context);
        // Density converts dp to pixels; at density 2.0 the corner radius is 8 px and the padding
        // is 32 px across by 16 px down.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(toolTip.color_);
        background.setCornerRadius(4 * density);
        setBackground(background);
        setTextColor(toolTip.textColor_);
        setText(toolTip.textResId_);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        setPadding(2 * padding, padding, 2 * padding, padding);
    }

    public void setOnToolTipViewClickedListener(final OnToolTipViewClickedListener listener) {
        // Replaces any click listener set earlier, and passes this tip back so one listener can
        // serve several tips.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolTipViewClicked(ToolTipView.this);
            }
        });
    }

    public void remove() {
        // Does nothing when the tip is not attached, so calling it twice is harmless.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
