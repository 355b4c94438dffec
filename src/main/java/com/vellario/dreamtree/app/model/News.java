/*
 * Writes news items received as JSON into the news content provider. add parses one JSON string
 * and inserts it as a row. addIfNotExist reads the news_id values already stored for one type,
 * then updates or inserts each element of a JSON array under that type, using getContentValues to
 * build each row. Missing JSON fields fall back to the org.json defaults, 0 for numbers and an
 * empty string for text, so rows are still written for partial objects.
 */
package com.vellario.dreamtree.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.provider.NewsProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News {
    public static void add(Context context, String data) {
        try {
            // A malformed string throws here, so nothing is inserted and the exception goes to
            // Utils.error. The type is read from the JSON itself, unlike getContentValues, which
            // takes it as an argument.
            JSONObject json = new JSONObject(data);
            ContentValues item = new ContentValues();

            item.put("news_id", json.optInt("news_id"));
            item.put("type", json.optInt("type"));
            item.put("publisher_name", json.optString("publisher_name"));
            item.put("name", json.optString("name"));
            item.put("publisher_image", json.optString("publisher_image"));
            item.put("title", json.optString("title"));
            item.put("content", json.optString("content"));
            item.put("time", json.optInt("time"));
            item.put("images", json.optString("images"));
            item.put("user_id", json.optString("user_id"));

            context.getContentResolver().insert(NewsProvider.CONTENT_URI, item);
        } catch (JSONException e) {
            Utils.error(e);
        }
    }

    public static void addIfNotExist(Context c, JSONArray news, int type) {
        String selection = "type = ?";
        Cursor cursor = c.getContentResolver().query(NewsProvider.CONTENT_URI,
                new String[] { "news_id" },
                selection,
                new String[] { Integer.toString(type) },
                null);

        // Holds only ids stored under the given type, so the same news_id stored under another
        // type counts as absent and is inserted.
        ArrayList<Integer> ids = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("news_id")));
        }

        // Rows are matched on both news_id and type, so an update touches only the row stored for
        // this type.
        selection = "news_id = ?" + " AND " + "type = ?";
        int length = news.length();
        int id;
        JSONObject it;
        for (int i = 0; i < length; i++) {
            try {
                // A failing element is logged and skipped, and the rest of the array is still
                // written.
                it = news.getJSONObject(i);
                id = it.optInt("news_id");
                ContentValues item = getContentValues(it, type);

                if (Utils.contains(ids, id)) {
                    c.getContentResolver().update(
                            NewsProvider.CONTENT_URI,
                            item,
                            selection,
                            new String[]{ Integer.toString(id), Integer.toString(type) });
                } else {
                    c.getContentResolver().insert(NewsProvider.CONTENT_URI, item);
                }
            } catch (JSONException e) {
                Utils.error(e);
            }
        }

        // The cursor stays open through the loop and is closed only after every element has been
        // processed.
        if (cursor != null) {
            cursor.close();
        }
    }

    public static ContentValues getContentValues(JSONObject it, int type) {
        ContentValues item = new ContentValues();

        item.put("news_id", it.optInt("news_id"));
        // The type argument replaces any type in the JSON, so every row carries the type the
        // caller asked for.
        item.put("type", type);
        item.put("publisher_name", it.optString("publisher_name"));
        item.put("name", it.optString("name"));
        item.put("publisher_image", it.optString("publisher_image"));
        item.put("title", it.optString("title"));
        item.put("content", it.optString("content"));
        item.put("time", it.optInt("time"));
        item.put("images", it.optString("images"));
        item.put("receipts", it.optString("receipts"));
        item.put("user_id", it.optString("user_id"));
        return item;
    }
}
