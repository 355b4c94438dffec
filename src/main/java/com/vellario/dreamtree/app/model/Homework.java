/*
 * Stores homework entries from JSON into HomeworkProvider. add parses one JSON string and inserts
 * it; addIfNotExist loads every stored homework_id once and inserts only the array entries whose
 * homework_id is not among them, returning the new Uris. Both paths share getContentValues for the
 * column mapping, and images splits the comma-joined images field into a list.
 */
package com.vellario.dreamtree.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.provider.HomeworkProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Homework {

    /**
     * Returns null when the string is not valid JSON; the exception goes to Utils.error with a
     * message.
     */
    public static Uri add(Context context, String homework) {
        Uri uri = null;
        try {
            JSONObject jsonObject = new JSONObject(homework);
            uri = context.getContentResolver().insert(HomeworkProvider.CONTENT_URI, getContentValues(jsonObject));
        } catch (JSONException e) {
            Utils.error("Failed to add homework.", e);
        }
        return uri;
    }

    /**
     * The id list is not extended inside the loop, so an unstored homework_id that appears twice
     * in the array is inserted twice. Elements that fail to parse are skipped.
     */
    public static ArrayList<Uri> addIfNotExist(Context context, JSONArray homework) {
        // get homeworkIds
        Cursor cursor = context.getContentResolver().query(
                HomeworkProvider.CONTENT_URI, new String[]{"homework_id"}, null,
                null, null);
        ArrayList<Integer> homeworkIds = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            int homeworkId = cursor.getInt(cursor.getColumnIndex("homework_id"));
            homeworkIds.add(homeworkId);
        }

        // add homework
        Uri newHomeworkUri;
        ArrayList<Uri> uris = new ArrayList<>();
        int size = homework.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject oneHomework = homework.getJSONObject(i);
                int homeworkId = oneHomework.optInt("homework_id");
                if (!Utils.contains(homeworkIds, homeworkId)) {
                    newHomeworkUri = context.getContentResolver().insert(
                            HomeworkProvider.CONTENT_URI, getContentValues(oneHomework));
                    uris.add(newHomeworkUri);
                }
            } catch (JSONException e) {
                Utils.error(e);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uris;
    }

    /**
     * Missing strings default to "" and ints to 0, so an entry without homework_id is stored with
     * id 0.
     */
    private static ContentValues getContentValues(JSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", jsonObject.optString("content", ""));
        contentValues.put("images", jsonObject.optString("images", ""));
        contentValues.put("time", jsonObject.optInt("time", 0));
        contentValues.put("class_id", jsonObject.optInt("class_id", 0));
        contentValues.put("homework_id", jsonObject.optInt("homework_id", 0));
        contentValues.put("user_id", jsonObject.optInt("user_id", 0));
        contentValues.put("class_name", jsonObject.optString("class_name", ""));
        return contentValues;
    }

    /**
     * E.g. "a.jpg,b.jpg" gives [a.jpg, b.jpg]. TextUtils.split returns an empty array for an empty
     * string, unlike String.split, and the result is wrapped in a new mutable ArrayList.
     */
    public static ArrayList<String> images(String images) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(images, ",")));
    }
}
