/*
 * Exposes the bound_class table through the generic BaseProvider operations under the
 * boundclassprovider authority named in CONTENT_URI.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

public class BoundClassProvider extends BaseProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.boundclassprovider/contents");

    @Override
    protected String getTableName() {
        return "bound_class";
    }

    @Override
    protected String getName() {
        return "boundclassprovider";
    }
}
