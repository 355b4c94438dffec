/*
 * Exposes the homework table through BaseProvider under the homeworkprovider authority, and
 * defines two string keys, SELECTED_ID and AUTHOR_ID, that are not used within this class.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

/**
 * Provides access to a database of homework.
 */
public class HomeworkProvider extends BaseProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.homeworkprovider/contents");
    public static final String SELECTED_ID = "selectedHomeworkId";
    public static final String AUTHOR_ID = "authorId";

    @Override
    protected String getTableName() {
        return "homework";
    }

    @Override
    protected String getName() {
        return "homeworkprovider";
    }
}
