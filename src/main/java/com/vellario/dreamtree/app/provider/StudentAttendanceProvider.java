/*
 * Exposes the student_attendance table through BaseProvider under the studentattendanceprovider
 * authority; it is separate from the attendance table that AttendanceProvider serves.
 */
package com.vellario.dreamtree.app.provider;

import android.net.Uri;

/**
 * Contracts for accessing the attendance data of a student.
 */
public class StudentAttendanceProvider extends BaseProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.studentattendanceprovider/contents");

    @Override
    protected String getTableName() {
        return "student_attendance";
    }

    @Override
    protected String getName() {
        return "studentattendanceprovider";
    }
}
