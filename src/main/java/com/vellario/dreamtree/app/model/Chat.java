/*
 * Writes chat messages from JSON into the ChatProvider content provider. All add paths build a
 * ContentValues keyed by column name and call ContentResolver.insert, returning the resulting Uri
 * or Uris. The single-string add stores a pushed message with the receiver set to the local user.
 * The JSONArray overloads insert a batch, either unconditionally or only for chat_ids not already
 * stored. JSON errors go to Utils.error and that element is skipped, so batch results can be
 * shorter than the input.
 */
package com.vellario.dreamtree.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.provider.ChatProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat {

    /**
     * Receiver comes from LocalStorage.userId rather than the JSON, and images and thumbnails are
     * not set. Returns null if the string is not valid JSON.
     */
    public static Uri add(Context context, String message) {
        Uri uri = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            ContentValues contentValues = new ContentValues();
            // optInt falls back to 0 for a missing key, so a message without chat_id is stored
            // with chat_id 0.
            contentValues.put("chat_id", jsonObject.optInt("chat_id"));
            contentValues.put("sender", jsonObject.optInt("sender", 0));
            contentValues.put("receiver", LocalStorage.userId(context));
            contentValues.put("text", jsonObject.optString("text"));
            contentValues.put("time", jsonObject.optInt("time", 0));
            uri = context.getContentResolver().insert(ChatProvider.CONTENT_URI,
                    contentValues);
        } catch (JSONException e) {
            Utils.error(e);
        }
        return uri;
    }

    public static ArrayList<Uri> addIfNotExist(Context context,
                                               JSONArray chats) {
        // A null context yields an empty list without querying the provider.
        if (context == null) {
            return new ArrayList<>();
        }

        // get chatIds
        Cursor cursor = context.getContentResolver().query(
                ChatProvider.CONTENT_URI, new String[] { "chat_id" }, null,
                null, null);
        ArrayList<Integer> chatIds = new ArrayList<>();
        // chatIds is read once before the loop and never extended, so an unstored chat_id that
        // appears twice in one array is inserted twice. A null cursor leaves chatIds empty.
        while (cursor != null && cursor.moveToNext()) {
            chatIds.add((cursor.getInt(cursor
                    .getColumnIndex("chat_id"))));
        }

        // add chats
        ArrayList<Uri> uris = new ArrayList<>();
        JSONObject oneChat;
        int size = chats.length();
        for (int i = 0; i < size; i++) {
            try {
                oneChat = chats.getJSONObject(i);
                int chatId = oneChat.optInt("chat_id");
                if (!Utils.contains(chatIds, chatId)) {
                    uris.add(context.getContentResolver().insert(
                            ChatProvider.CONTENT_URI, getContentValues(oneChat)));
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
     * Missing ints become 0, and missing strings become the empty string through optString.
     */
    public static ContentValues getContentValues(JSONObject chat) {
        ContentValues cv = new ContentValues();
        cv.put("chat_id", chat.optInt("chat_id"));
        cv.put("sender", chat.optInt("sender"));
        cv.put("receiver", chat.optInt("receiver"));
        cv.put("text", chat.optString("text"));
        cv.put("images", chat.optString("images"));
        cv.put("thumbnails", chat.optString("thumbnails"));
        cv.put("time", chat.optInt("time"));
        return cv;
    }

    /**
     * Inserts one row from explicit values; time is stored as a long here, while the JSON paths
     * store an int.
     */
    public static Uri add(Context context, int chatId, int sender, int receiver,
                          String content, String images, String thumbnails, long time) {
        ContentValues cv = new ContentValues();
        cv.put("sender", sender);
        cv.put("receiver", receiver);
        cv.put("text", content);
        cv.put("time", time);
        cv.put("images", images);
        cv.put("thumbnails", thumbnails);
        cv.put("chat_id", chatId);

        return context.getContentResolver()
                .insert(ChatProvider.CONTENT_URI, cv);
    }

    /**
     * Inserts every parsed element without checking for existing chat_ids. On a JSONException the
     * whole array is logged before the error, and only that element is skipped.
     */
    public static ArrayList<Uri> add(Context context, JSONArray chats) {
        ContentValues cv;
        ArrayList<Uri> uris = new ArrayList<>();

        int size = chats.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject chat = chats.getJSONObject(i);
                cv = new ContentValues();
                cv.put("chat_id", chat.optInt("chat_id"));
                cv.put("sender", chat.optInt("sender"));
                cv.put("receiver", chat.optInt("receiver"));
                cv.put("images", chat.optString("images"));
                cv.put("thumbnails", chat.optString("thumbnails"));
                cv.put("text", chat.optString("text"));
                cv.put("time", chat.optInt("time"));
                Uri uri = context.getContentResolver().insert(
                        ChatProvider.CONTENT_URI,
                        cv);
                uris.add(uri);
            } catch (JSONException e) {
                Utils.log("chats: " + chats.toString());
                Utils.error(e);
            }
        }
        return uris;
    }

    /**
     * True when at least one stored row has the chat_id from jsonString. getInt throws when
     * chat_id is missing, and that case returns false.
     */
    private static boolean exists(Context context, String jsonString) {
        boolean exists = false;
        try {
            JSONObject json = new JSONObject(jsonString);
            int chatId = json.getInt("chat_id");

            String[] projection = { "chat_id" };
            String selection = "chat_id = ?";
            String[] selectionArgs = { Integer.toString(chatId) };

            Cursor cursor = context.getContentResolver().query(
                    ChatProvider.CONTENT_URI, projection, selection,
                    selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (JSONException e) {
            Utils.error(e);
        }
        return exists;
    }
}
