/*
 * Pairs two kinds of leave code: the string constants here are the values
 * Off.getDisplayAbsenceType expects in absenceType, while the int type is resolved through the
 * numeric constants in Off.
 */
package com.vellario.dreamtree.app.model;

import android.content.Context;

import com.vellario.dreamtree.app.R;

public class OffType {
    public static final String BUSINESS = "business";
    public static final String ILLNESS = "illness";
    public static final String ABSENT = "absent";
    public static final String PRESENT = "present";

    private int type;

    public OffType() {}

    public OffType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns null for any type other than the four Off codes, including 0 from the no-argument
     * constructor.
     */
    public String getDisplayType(Context context) {
        String r = null;
        switch (getType()) {
            case Off.BUSINESS:
                r = context.getString(R.string.off_type_business);
                break;
            case Off.ILLNESS:
                r = context.getString(R.string.off_type_illness);
                break;
            case Off.ABSENT:
                r = context.getString(R.string.absent);
                break;
            case Off.PRESENT:
                r = context.getString(R.string.present);
                break;
        }

        return r;
    }
}
