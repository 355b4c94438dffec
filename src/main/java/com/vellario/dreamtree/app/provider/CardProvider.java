/*
 * Exposes the card table through BaseProvider; getName() matches the authority in CONTENT_URI,
 * which insert() results and delete notifications rely on.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

/**
 * Provides access to a database of cards.
 */
public class CardProvider extends BaseProvider{
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.cardprovider/contents");

    @Override
    protected String getTableName() {
        return "card";
    }

    @Override
    protected String getName() {
        return "cardprovider";
    }
}
