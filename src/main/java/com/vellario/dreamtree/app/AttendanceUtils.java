/*
 * Copies picker and card records from server JSON arrays into local storage, one ContentResolver
 * insert per array element. Both methods stop at the first element that is not a JSON object: they
 * log the whole array and return false. Rows inserted before that element stay in place.
 */
package com.vellario.dreamtree.app;

import android.content.ContentValues;
import android.content.Context;

import com.vellario.dreamtree.app.provider.CardProvider;
import com.vellario.dreamtree.app.provider.PickerProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceUtils {


    /**
     * Returns true after one insert per element, or true with no inserts for an empty array.
     * Nothing here checks for an existing row, so repeating a call inserts the same pickers again.
     */
    public static boolean addPickers(Context context, JSONArray pickers) {
        int i, l = pickers.length();
        for (i = 0; i < l; i++) {
            try {
                JSONObject picker = pickers.getJSONObject(i);

                ContentValues values = new ContentValues();
                values.put(Contract.Picker.PICKER_ID, picker.optInt(Contract.Picker.PICKER_ID));
                values.put(Contract.Picker.STUDENT_ID, picker.optInt(Contract.Picker.STUDENT_ID));
                // Name and avatar come from the server keys user_name and user_avatar, while the
                // other fields use the column names as keys. A missing key gives 0 for the ints
                // and an empty string for the strings, not null.
                values.put(Contract.Picker.NAME, picker.optString("user_name"));
                values.put(Contract.Picker.AVATAR, picker.optString("user_avatar"));
                values.put(Contract.Picker.RELATION, picker.optString(Contract.Picker.RELATION));
                context.getContentResolver().insert(PickerProvider.CONTENT_URI, values);
            } catch (JSONException e) {
                Utils.log("pickers: " + pickers.toString());
                Utils.error(e);
                return false;
            }
        }
        return true;
    }


    public static boolean addCards(Context context, JSONArray cards) {
        int i, l = cards.length();
        for (i = 0; i < l; i++) {
            try {
                JSONObject card = cards.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(Contract.Card.CARD_ID, card.optInt(Contract.Card.CARD_ID));
                values.put(Contract.Card.STUDENT_ID, card.optInt(Contract.Card.STUDENT_ID));
                // The card number is read from the JSON key card_no but stored in the column no.
                values.put(Contract.Card.NO, card.optString("card_no"));
                context.getContentResolver().insert(CardProvider.CONTENT_URI, values);
            } catch (JSONException e) {
                Utils.log("cards: " + cards.toString());
                Utils.error(e);
                return false;
            }

        }
        return true;
    }
}
