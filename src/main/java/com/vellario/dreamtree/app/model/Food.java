/*
 * One meal entry on a school menu: description, image path, meal slot, menu id, school id and a
 * time value. The meal slot is one of the five int constants, and getMealString and
 * getMealDrawable map it to a localized label and an icon resource. getWeekDay derives the day
 * from time through Utils.getWeekDay.
 */
package com.vellario.dreamtree.app.model;

import android.content.Context;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

public class Food {
    public static final int BREAKFAST = 0;
    public static final int BREAKFAST_EXTRA = 1;
    public static final int LUNCH = 2;
    public static final int LUNCH_EXTRA = 3;
    public static final int DINNER = 4;
    /**
     * menuId_, description_, imagePath_, meal_ and schoolId are package-private, so other classes
     * in this package can set them directly.
     */
    int menuId_;
    String description_;
    String imagePath_;
    int meal_;
    int schoolId;
    private int time;

    public Food() {

    }

    /**
     * menuId_, schoolId and time stay 0 here and are set through the setters.
     */
    public Food(String description, String imagePath, int meal) {
        description_ = description;
        imagePath_ = imagePath;
        meal_ = meal;
    }

    public String getDescription() {
        return description_;
    }

    public String getImagePath() {
        return imagePath_;
    }

    public void setImagePath(String imagePath) {
        imagePath_ = imagePath;
    }

    public void setMenuId(int menuId) {
        menuId_ = menuId;
    }

    public int getMenuId() {
        return menuId_;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getWeekDay() {
        return Utils.getWeekDay(time);
    }

    /**
     * A meal value outside the five constants matches no case and returns the empty string.
     */
    public String getMealString(Context context) {
        String meal = "";
        switch (meal_) {
            case BREAKFAST:
                meal = context.getString(R.string.breakfast);
                break;
            case BREAKFAST_EXTRA:
                meal = context.getString(R.string.breakfast_extra);
                break;
            case LUNCH:
                meal = context.getString(R.string.lunch);
                break;
            case LUNCH_EXTRA:
                meal = context.getString(R.string.lunch_extra);
                break;
            case DINNER:
                meal = context.getString(R.string.dinner);
                break;
        }
        return meal;
    }

    /**
     * Starts from the breakfast icon, so BREAKFAST and any unknown meal value both get
     * ic_breakfast.
     */
    public int getMealDrawable() {
        int drawable = R.drawable.ic_breakfast;
        switch (meal_) {
            case BREAKFAST_EXTRA:
                drawable = R.drawable.ic_breakfast_extra;
                break;
            case LUNCH:
                drawable = R.drawable.ic_launch;
                break;
            case LUNCH_EXTRA:
                drawable = R.drawable.ic_launch_extra;
                break;
            case DINNER:
                drawable = R.drawable.ic_dinner;
                break;
        }
        return drawable;
    }

    public int getMealId() {
        return meal_;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }
}
