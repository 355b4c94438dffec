/*
 * Totals attendance counts across a list of per-class statistics and formats each as a head count
 * with its share of the school total. Every sum is computed once in the constructor, so later
 * changes to the list or its entries are not reflected.
 */
package com.vellario.dreamtree.app.model;

import android.content.Context;

import java.util.ArrayList;

public class SchoolOffStat {
    private Context context_;
    /** the holder for each class */
    private ArrayList<ClassOffStat> offStats_;

    private int absentCount;
    private int presentCount;
    private int businessCount;
    private int illnessCount;
    private int totalCount;

    /**
     * offStats must not be null, since it is iterated at once. An empty list leaves every count at
     * 0.
     */
    public SchoolOffStat(Context context, ArrayList<ClassOffStat> offStats) {
        context_ = context;
        offStats_ = offStats;

        for (ClassOffStat offStat : offStats_) {
            absentCount += offStat.getAbsentCount();
            presentCount += offStat.getPresentCount();
            businessCount += offStat.getBusinessCount();
            illnessCount += offStat.getIllnessCount();
        }

        totalCount = absentCount + presentCount + businessCount + illnessCount;
    }

    public int getAbsentCount() {
        return absentCount;
    }

    public int getPresentCount() {
        return presentCount;
    }

    public int getBusinessCount() {
        return businessCount;
    }

    public int getIllnessCount() {
        return illnessCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getAbsent() {
        return getDisplay(getAbsentCount());
    }

    public String getPresent() {
        return getDisplay(getPresentCount());
    }

    public String getBusiness() {
        return getDisplay(getBusinessCount());
    }

    public String getIllness() {
        return getDisplay(getIllnessCount());
    }

    public String getTotal() {
        return totalCount + "人";
    }

    private String getDisplay(int v) {
        // A zero total gives 0 instead of dividing by zero. With 3 of 8, p is 37.5 and the result
        // reads 3人/37.5%. String.format uses the default locale, so the decimal separator can
        // differ.
        float p = totalCount == 0 ? 0f : ((float) v / totalCount) * 100;
        String percentage = String.format("%.1f", p);
        return v + "人/" + percentage + "%";
    }
}
