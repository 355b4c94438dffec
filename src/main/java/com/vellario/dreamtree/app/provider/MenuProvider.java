/*
 * Exposes the menu table through the shared BaseProvider operations under the menuprovider
 * authority that CONTENT_URI and getName() both name.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

/**
 * Provides access to a database of menus.
 */
public class MenuProvider extends BaseProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.menuprovider/contents");

    @Override
    protected String getTableName() {
        return "menu";
    }

    @Override
    protected String getName() {
        return "menuprovider";
    }
}
