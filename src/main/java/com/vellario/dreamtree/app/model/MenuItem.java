/*
 * Row in a menu list, tagged by type as either a Food ITEM or a SECTION header and holding a Food.
 */
package com.vellario.dreamtree.app.model;

public class MenuItem {
    public static final int ITEM = 0;
    public static final int SECTION = 1;
    private Food food;
    private int type;

    public MenuItem(Food food, int type) {
        this.food = food;
        this.type = type;
    }

    public Food getFood() {
        return food;
    }

    public int type() {
        return type;
    }
}
