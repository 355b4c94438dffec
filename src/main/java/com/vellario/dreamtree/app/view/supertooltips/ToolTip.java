/*
 * Fluent builder for a tooltip's text resource, background colour, text colour and entry
 * animation. The package-private fields are read directly by ToolTipView and
 * ToolTipRelativeLayout.
 */
package com.vellario.dreamtree.app.view.supertooltips;

/**
 * What a ToolTipView shows: text, colours and how it appears.
 */
public class ToolTip {

    public enum AnimationType {
        FROM_TOP, NONE
    }

    int textResId_;
    /**
     * Both colours stay 0, fully transparent, unless set.
     */
    int color_;
    int textColor_;
    AnimationType animationType_ = AnimationType.NONE;

    public ToolTip withText(int resId) {
        textResId_ = resId;
        return this;
    }

    public ToolTip withColor(int color) {
        color_ = color;
        return this;
    }

    public ToolTip withTextColor(int color) {
        textColor_ = color;
        return this;
    }

    public ToolTip withAnimationType(AnimationType type) {
        animationType_ = type;
        return this;
    }
}
