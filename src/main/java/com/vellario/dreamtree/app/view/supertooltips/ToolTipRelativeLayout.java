/*
 * Adds a ToolTipView as a child and positions it with margins relative to this layout. The tip is
 * measured first, and its size is used to centre it horizontally over the anchor and place it
 * above or below the anchor.
 */
package com.vellario.dreamtree.app.view.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Overlay that shows ToolTipViews centred above the view they point at, or below it when there
 * is no room above.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        ToolTipView tip = new ToolTipView(getContext(), toolTip);
        // Unconstrained measuring gives the tip its natural size before it is attached, which the
        // margin math needs.
        tip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int[] anchor = new int[2];
        int[] self = new int[2];
        view.getLocationInWindow(anchor);
        getLocationInWindow(self);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Window coordinates are made relative to this layout. For example, an anchor at x 200 and
        // 100 px wide, with a 60 px tip and the layout at x 0, gives 200 + 20 = 220. Only the left
        // side is kept at 0 or more.
        lp.leftMargin = Math.max(0, anchor[0] - self[0] + (view.getWidth() - tip.getMeasuredWidth()) / 2);
        lp.topMargin = anchor[1] - self[1] - tip.getMeasuredHeight();
        if (lp.topMargin < 0) {
            // The tip moves to just under the anchor's bottom edge when it would start above this
            // layout's top.
            lp.topMargin = anchor[1] - self[1] + view.getHeight();
        }
        addView(tip, lp);
        if (toolTip.animationType_ == ToolTip.AnimationType.FROM_TOP) {
            // The tip starts shifted up by the anchor's height and slides down to its margin
            // position.
            tip.setTranslationY(-view.getHeight());
            tip.animate().translationY(0);
        }
        return tip;
    }
}
