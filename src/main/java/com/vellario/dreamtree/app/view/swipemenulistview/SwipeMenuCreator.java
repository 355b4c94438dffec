/*
 * Callback that fills a fresh SwipeMenu for each newly created row.
 */
package com.vellario.dreamtree.app.view.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
