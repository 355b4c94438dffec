/*
 * Holds one child's profile and syncs a JSON list of children into ChildProvider. addIfNotExist
 * reads all stored child_id values once, then for each JSON child updates the row with that
 * child_id if it is listed, or inserts a new row otherwise. Instance fields are reached through
 * getters named after the field and setX setters; isEmpty and equals work on the editable profile
 * fields.
 */
package com.vellario.dreamtree.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.provider.ChildProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildProfile {

    public static final String NAME = "content";
    public static final String HOBBY = "content";
    public static final String BIRTHDAY = "birthday";
    public String class_ = "";
    public String school_ = "";
    private String name_ = "";
    private String avatar_ = "";
    private String hobby_ = "";
    private long birthday_ = 0;
    private int classId_ = 0;
    private int childId_ = 0;
    private int databaseId;

    public ChildProfile() {
    }

    /**
     * Copies name, hobby, birthday, classId, childId and avatar; class_, school_ and databaseId
     * keep their defaults.
     */
    public ChildProfile(ChildProfile profile) {
        this.setName(profile.name());
        this.setHobby(profile.hobby());
        this.setBirthday(profile.birthday());
        this.setClassId(profile.classId());
        this.setChildId(profile.childId());
        this.setAvatar(profile.avatar());
    }

    /**
     * Rows whose child_id is already stored are overwritten with the JSON values, and the rest are
     * inserted. The id list is read once, so an unstored child_id repeated within children is
     * inserted twice.
     */
    public static void addIfNotExist(Context context, JSONArray children) {
        Cursor cursor = context.getContentResolver().query(
                ChildProvider.CONTENT_URI, new String[] { "child_id" }, null,
                null, null);
        ArrayList<Integer> childIds = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            childIds.add(cursor.getInt(cursor.getColumnIndex("child_id")));
        }

        String selection = "child_id = ?";

        int size = children.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject oneChild = children.getJSONObject(i);
                int id = oneChild.optInt("child_id");
                // Built before the branch so update and insert write the same columns, child_id
                // included.
                ContentValues contentValues = getContentValues(oneChild);
                if (Utils.contains(childIds, id)) {
                    context.getContentResolver().update(ChildProvider.CONTENT_URI,
                            contentValues, selection,
                            new String[] { Integer.toString(id) });
                } else {
                    context.getContentResolver().insert(
                            ChildProvider.CONTENT_URI, contentValues);
                }
            } catch (JSONException e) {
                Utils.error(e);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Missing strings default to "" and missing ints to 0; birthday is read with optInt, so it is
     * stored as an int value.
     */
    private static ContentValues getContentValues(JSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", jsonObject.optString("name", ""));
        contentValues.put("avatar", jsonObject.optString("avatar", ""));
        contentValues.put("hobby", jsonObject.optString("hobby", ""));
        contentValues.put("birthday", jsonObject.optInt("birthday", 0));
        contentValues.put("child_id", jsonObject.optInt("child_id", 0));
        contentValues.put("class_id", jsonObject.optInt("class_id", 0));
        return contentValues;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int id) {
        this.databaseId = id;
    }

    public void setName(String name) {
        name_ = name;
    }

    public String name() {
        return name_;
    }

    public void setAvatar(String avatar) {
        avatar_ = avatar;
    }

    public String avatar() {
        return avatar_;
    }

    public void setHobby(String hobby) {
        hobby_ = hobby;
    }

    public String hobby() {
        return hobby_;
    }

    public void setBirthday(long birthday) {
        birthday_ = birthday;
    }

    public long birthday() {
        return birthday_;
    }

    public int classId() {
        return classId_;
    }

    public void setClassId(int classId) {
        classId_ = classId;
    }

    public int childId() {
        return childId_;
    }

    public void setChildId(int childId) {
        childId_ = childId;
    }

    /**
     * True only when name, hobby and avatar are empty and birthday is 0; classId and childId are
     * not considered. TextUtils.isEmpty also treats null as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name_) && TextUtils.isEmpty(hobby_)
                && birthday_ == 0 && TextUtils.isEmpty(avatar_);
    }

    /**
     * An overload, not an override of Object.equals, so collections such as HashSet do not use it.
     * Compares name, hobby, avatar, birthday and classId; childId and databaseId are ignored.
     */
    public boolean equals(ChildProfile child) {
        return name_.equals(child.name_) && hobby_.equals(child.hobby_) &&
                avatar_.equals(child.avatar_) &&
                birthday_ == child.birthday_ && classId_ == child.classId_;
    }
}
