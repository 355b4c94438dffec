package com.vellario.dreamtree.app.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a row reveals when swiped, filled by a SwipeMenuCreator.
 */
public class SwipeMenu {

    List<SwipeMenuItem> items_ = new ArrayList<>();

    /**
     * Items appear left to right in the order added. That order is the index passed to
     * OnMenuItemClickListener.
     */
    public void addMenuItem(SwipeMenuItem item) {
        items_.add(item);
    }
}
