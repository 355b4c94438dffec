/*
 * Lays out one child per adapter item left to right in a single row, and scrolls the whole row
 * with scrollTo. Every touch goes to a GestureDetector. Its scroll callback moves the row within
 * the range clamp allows, and its tap and long-press callbacks map the touch point to a child
 * index with positionAt. A data change from the adapter triggers a fresh layout, which reuses the
 * existing child at each index as the adapter's convert view.
 */
package com.vellario.dreamtree.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter views laid side by side and scrolled sideways. A tap fires the item click
 * listener; a long press fires the item long click listener and then opens the context menu.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    ListAdapter adapter_;
    GestureDetector detector_;
    /**
     * Both change and invalidation just request a new layout. onLayout rebuilds the children from
     * the adapter's current count.
     */
    DataSetObserver observer_ = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector_ = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger left
                // gives a positive value and scrolls the content left. clamp keeps the result
                // within the content.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e);
                if (position >= 0) {
                    // The child index equals the adapter position, because onLayout creates a
                    // child for every item in order.
                    performItemClick(getChildAt(position), position, adapter_.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e);
                if (position >= 0) {
                    OnItemLongClickListener listener = getOnItemLongClickListener();
                    if (listener != null) {
                        listener.onItemLongClick(HorizontalListView.this, getChildAt(position), position,
                                adapter_.getItemId(position));
                    }
                    // The context menu opens after the long-click listener regardless of what the
                    // listener returns.
                    showContextMenu();
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter_;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // triggers layouts here.
        if (adapter_ != null) {
            adapter_.unregisterDataSetObserver(observer_);
        }
        adapter_ = adapter;
        if (adapter_ != null) {
            adapter_.registerDataSetObserver(observer_);
        }
        // Drops the old adapter's views so the next layout builds fresh ones, rather than offering
        // them to the new adapter as convert views.
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * The view has no selection: no selected view, and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to the detector and never to the children. Returning true keeps the
        // rest of the gesture coming to this view.
        detector_.onTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A null adapter counts as zero items, which leads the trim loop below to remove every
        // child.
        int count = adapter_ == null ? 0 : adapter_.getCount();
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < count; i++) {
            // The child already at index i is offered as the convert view. If the adapter returns
            // another view, it replaces the old one at the same index.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = adapter_.getView(i, old, this);
            if (child != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams lp = child.getLayoutParams();
                addViewInLayout(child, i, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
            }
            LayoutParams lp = child.getLayoutParams();
            // A positive layout width is used exactly; wrap or match widths measure unconstrained.
            // Height is always the view's own height. For example, three 100 px items get lefts 0,
            // 100 and 200, and the last right edge is 300.
            child.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        // When the adapter shrank, children past the new count are removed from the end.
        while (getChildCount() > count) {
            removeViewInLayout(getChildAt(count));
        }
        // Scroll is clamped again because the content width may have changed.
        scrollTo(clamp(getScrollX()), 0);
    }

    /**
     * The largest scroll is the last child's right edge minus the view width. With 300 px of
     * content in a 250 px view this gives 0 to 50. When the content is narrower than the view, the
     * minimum is negative and max turns it into 0.
     */
    int clamp(int scrollX) {
        int last = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
        return Math.max(0, Math.min(scrollX, last - getWidth()));
    }

    /**
     * Adds the scroll offset to turn a view x into a content x. For example, a tap at x 30 with
     * scroll 50 becomes 80, which hits a child spanning 0 to 100. Returns -1 past the last child.
     */
    int positionAt(MotionEvent e) {
        int x = (int) e.getX() + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }
}
