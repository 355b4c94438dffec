/*
 * Wraps the given adapter in MenuAdapter, which puts each item view inside a Row that also holds
 * that row's menu, laid out just past its right edge. dispatchTouchEvent watches each gesture.
 * Once a move is mostly horizontal and past the touch slop, it cancels the list's own handling and
 * scrolls the touched Row by the finger's movement, within the menu width. On release the row
 * snaps open or shut. openRow_ remembers the single open row so a touch on another row closes it.
 */
package com.vellario.dreamtree.app.view.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows slide left on a horizontal swipe to reveal the menu made by the
 * SwipeMenuCreator. Swiping works on a disabled list too; a tap on a menu item calls the
 * OnMenuItemClickListener, and a false return closes the row.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    SwipeMenuCreator creator_;
    OnMenuItemClickListener listener_;
    /**
     * The platform's minimum drag distance before a move counts as a swipe.
     */
    int touchSlop_;
    float downX_;
    float downY_;
    /**
     * The row's scroll at touch-down, so a drag that starts on an open row continues from the menu
     * width.
     */
    int startScroll_;
    boolean swiping_;
    Row touchRow_;
    /**
     * At most one row is open. close clears this only when it is called on that row.
     */
    Row openRow_;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop_ = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        creator_ = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        listener_ = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX_ = ev.getX();
                downY_ = ev.getY();
                swiping_ = false;
                // pointToPosition gives -1 off the rows, and subtracting the first visible
                // position turns that into a negative index. getChildAt returns null for that, so
                // touchRow_ becomes null. Header and footer views are not Rows, so they become
                // null too.
                View child = getChildAt(pointToPosition((int) downX_, (int) downY_) - getFirstVisiblePosition());
                touchRow_ = child instanceof Row ? (Row) child : null;
                // Any new touch elsewhere, including outside the rows, shuts the open row. The
                // down event still reaches the list afterwards.
                if (openRow_ != null && openRow_ != touchRow_) {
                    openRow_.close();
                }
                startScroll_ = touchRow_ == null ? 0 : touchRow_.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX_;
                // A swipe starts only on a row whose menu has width and only for a mostly
                // horizontal move. For example, with a slop of 16, a move of dx -30 and dy 10
                // starts one, while dx -30 and dy 40 does not.
                if (!swiping_ && touchRow_ != null && touchRow_.menuWidth() > 0
                        && Math.abs(dx) > touchSlop_ && Math.abs(dx) > Math.abs(ev.getY() - downY_)) {
                    swiping_ = true;
                    // The list and the row under the finger stop tracking this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping_) {
                    // Scroll equals the start scroll minus the finger delta, kept between 0 and
                    // the menu width. With a 200 px menu, starting closed and dx -80, the scroll
                    // becomes 80; dragging right from closed stays at 0. Returning true keeps the
                    // list from scrolling.
                    touchRow_.scrollTo(Math.max(0, Math.min(touchRow_.menuWidth(), startScroll_ - (int) dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping_) {
                    swiping_ = false;
                    // Snaps open when more than half the menu shows. With a 200 px menu, 120 opens
                    // it and 100 closes it, since the test is strict. The list had already been
                    // sent a cancel, so this event is not passed on.
                    if (touchRow_.getScrollX() > touchRow_.menuWidth() / 2) {
                        touchRow_.scrollTo(touchRow_.menuWidth(), 0);
                        openRow_ = touchRow_;
                    } else {
                        touchRow_.close();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A row: the adapter's view, with the menu laid out just past its right edge.
     */
    class Row extends ViewGroup {
        /**
         * Kept so a menu click reports which SwipeMenu it came from.
         */
        SwipeMenu menu_;
        LinearLayout menuView_;
        View content_;
        /**
         * Updated by MenuAdapter on every bind, so a menu click reports the item currently shown.
         */
        int position_;

        Row(Context context, SwipeMenu menu) {
            super(context);
            menu_ = menu;
            menuView_ = new LinearLayout(context);
            for (int i = 0; i < menu.items_.size(); i++) {
                SwipeMenuItem item = menu.items_.get(i);
                TextView v = new TextView(context);
                v.setGravity(Gravity.CENTER);
                v.setBackground(item.background_);
                v.setCompoundDrawablesWithIntrinsicBounds(0, item.icon_, 0, 0);
                v.setTextColor(item.titleColor_);
                final int index = i;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener, or when the listener returns false, the row closes;
                        // returning true keeps it open.
                        if (listener_ == null || !listener_.onMenuItemClick(position_, menu_, index)) {
                            close();
                        }
                    }
                });
                // Each button gets its item's width in pixels and fills the row's height. For
                // example, two 120 px items make a 240 px menu.
                menuView_.addView(v, new LinearLayout.LayoutParams(item.width_, LayoutParams.MATCH_PARENT));
            }
            addView(menuView_);
        }

        void setContent(View content) {
            // Nothing changes when the wrapped adapter returns the same view. A new view replaces
            // the old one at index 0, so the menu always stays after the content.
            if (content_ != content) {
                if (content_ != null) {
                    removeView(content_);
                }
                content_ = content;
                addView(content, 0);
            }
        }

        int menuWidth() {
            // Measured width, so this is 0 before the first measure and for a menu with no items;
            // in both cases dispatchTouchEvent never starts a swipe.
            return menuView_.getMeasuredWidth();
        }

        void close() {
            scrollTo(0, 0);
            if (openRow_ == this) {
                openRow_ = null;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content gets the list's specs. The menu is then measured with an unconstrained
            // width and exactly the content's height, so its buttons match the row's height.
            measureChild(content_, widthMeasureSpec, heightMeasureSpec);
            int h = content_.getMeasuredHeight();
            menuView_.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(content_.getMeasuredWidth(), widthMeasureSpec), h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            content_.layout(0, 0, w, h);
            // The menu starts at the row's right edge, out of view, and scrolling the row by
            // scrollX brings that many pixels of it into view.
            menuView_.layout(w, 0, w + menuView_.getMeasuredWidth(), h);
        }
    }

    class MenuAdapter implements WrapperListAdapter {
        ListAdapter adapter_;

        MenuAdapter(ListAdapter adapter) {
            adapter_ = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list only hands back views this adapter returned, so the convert view is always
            // a Row or null.
            Row row = (Row) convertView;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu();
                // Each new Row gets its own fresh menu. Without a creator the menu is empty and
                // the row cannot be swiped.
                if (creator_ != null) {
                    creator_.create(menu);
                }
                row = new Row(getContext(), menu);
            } else if (row.position_ != position) {
                // A recycled row that was open shuts before it shows another item.
                row.close();
            }
            // The row's current content is offered as the convert view, so the wrapped adapter's
            // own view recycling still works.
            row.setContent(adapter_.getView(position, row.content_, parent));
            row.position_ = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            // getAdapter on the list returns the MenuAdapter; this is the way back to the adapter
            // passed to setAdapter.
            return adapter_;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter_.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter_.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The list's observer goes straight to the wrapped adapter, so its change
            // notifications refresh the list.
            adapter_.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter_.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter_.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter_.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter_.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter_.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types are delegated, so a recycled Row holds content of the type the wrapped
            // adapter expects for its convert view.
            return adapter_.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter_.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter_.isEmpty();
        }
    }
}
