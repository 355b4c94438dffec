/*
 * Exposes the picker table through the shared BaseProvider operations under the pickerprovider
 * authority that CONTENT_URI and getName() both name.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

/**
 * Provides access to the picker table.
 */
public class PickerProvider extends BaseProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.pickerprovider/contents");

    @Override
    protected String getTableName() {
        return "picker";
    }

    @Override
    protected String getName() {
        return "pickerprovider";
    }
}
