/*
 * Holds one leave or attendance record and turns its codes into display labels. The int type uses
 * the BUSINESS to PRESENT constants here, while absenceType holds one of the OffType strings, and
 * both map to the same four string resources. getDays derives an inclusive day count from the
 * start and end times, and state is STATE_PENDING or STATE_APPROVED.
 */
package com.vellario.dreamtree.app.model;

import android.content.Context;

import com.vellario.dreamtree.app.R;

public class Off {
    /**
     * Codes for type start at 1, so a new Off with the default type 0 matches none of them.
     */
    public static final int BUSINESS = 1;
    public static final int ILLNESS = 2;
    public static final int ABSENT = 3;
    public static final int PRESENT = 4;

    /**
     * A new Off has state 0, so it reads as pending until STATE_APPROVED is set.
     */
    public static final int STATE_PENDING = 0;
    public static final int STATE_APPROVED = 1;

    private int id;
    private String name;

    /** if absence, will be one of OffType.xxx */
    private String absenceType;
    private int startTime;
    private int endTime;

    /** One of Off.XXX */
    private int type;

    private int studentId;

    /** State, 1 approved, 0 pending */
    private int state;

    private int attendanceId;

    private int absenceId;

    private int classId;

    public Off() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbsenceType() {
        return absenceType;
    }

    public void setAbsenceType(String absenceType) {
        this.absenceType = absenceType;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Integer division drops partial days and the +1 counts both ends: start 0 and end 172800 give
     * 2 + 1 = 3, equal times give 1, and end 100000 gives 1 + 1 = 2.
     */
    public int getDays() {
        // times are in seconds, 86400 seconds per day
        return ((getEndTime() - getStartTime()) / 86400) + 1;
    }

    /**
     * Returns null when type is none of the four codes, as with the default 0. ABSENT and PRESENT
     * reuse the plain absent and present labels rather than off_type ones.
     */
    public String getDisplayType(Context context) {
        String r = null;
        switch (getType()) {
            case BUSINESS:
                r = context.getString(R.string.off_type_business);
                break;
            case ILLNESS:
                r = context.getString(R.string.off_type_illness);
                break;
            case ABSENT:
                r = context.getString(R.string.absent);
                break;
            case PRESENT:
                r = context.getString(R.string.present);
                break;
        }

        return r;
    }

    /**
     * Returns null when absenceType was never set or is an unknown string.
     */
    public String getDisplayAbsenceType(Context context) {
        String r = null;
        // This check has to come before the switch, because a switch on a null String throws
        // NullPointerException.
        if (getAbsenceType() == null) {
            return r;
        }
        switch (getAbsenceType()) {
            case OffType.BUSINESS:
                r = context.getString(R.string.off_type_business);
                break;
            case OffType.ILLNESS:
                r = context.getString(R.string.off_type_illness);
                break;
            case OffType.ABSENT:
                r = context.getString(R.string.absent);
                break;
            case OffType.PRESENT:
                r = context.getString(R.string.present);
                break;
        }

        return r;
    }

    public int getAttendanceId() {
        return attendanceId;
    }

    public void setAttendanceId(int attendanceId) {
        this.attendanceId = attendanceId;
    }

    public int getAbsenceId() {
        return absenceId;
    }

    public void setAbsenceId(int absenceId) {
        this.absenceId = absenceId;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }
}
