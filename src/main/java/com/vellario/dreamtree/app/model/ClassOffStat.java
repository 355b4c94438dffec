/*
 * Attendance tally for one class: the class name and counts of present, absent, business and
 * illness entries, exposed through getters and setters.
 */
package com.vellario.dreamtree.app.model;

public class ClassOffStat {
    private String className;
    private int presentCount;
    private int absentCount;
    private int businessCount;
    private int illnessCount;

    /**
     * Sum of the four counts, e.g. 20 present, 1 absent, 2 business and 1 illness gives 24.
     */
    public int getTotalCount()
    {
        return getAbsentCount() + getBusinessCount() + getIllnessCount() + getPresentCount();
    }

    public int getPresentCount() {
        return presentCount;
    }

    public void setPresentCount(int presentCount) {
        this.presentCount = presentCount;
    }

    public int getAbsentCount() {
        return absentCount;
    }

    public void setAbsentCount(int absentCount) {
        this.absentCount = absentCount;
    }

    public int getBusinessCount() {
        return businessCount;
    }

    public void setBusinessCount(int businessCount) {
        this.businessCount = businessCount;
    }

    public int getIllnessCount() {
        return illnessCount;
    }

    public void setIllnessCount(int illnessCount) {
        this.illnessCount = illnessCount;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
