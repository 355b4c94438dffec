/*
 * Exposes the attendance table through the shared BaseProvider operations, under the
 * attendanceprovider authority that CONTENT_URI and getName() both spell out.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

/**
 * Contracts for accessing the attendance data.
 */
public class AttendanceProvider extends BaseProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.attendanceprovider/contents");

    @Override
    protected String getTableName() {
        return "attendance";
    }

    @Override
    protected String getName() {
        return "attendanceprovider";
    }
}
