/*
 * Parses a JSON object into a token string and a list of key strings taken from the key field of
 * each element in the keys array.
 */
package com.vellario.dreamtree.app.model;

import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Signature {
    private String token_;
    private List<String> keys_ = new ArrayList<>();

    public Signature(JSONObject json) {
        token_ = json.optString("token");

        // A missing "keys" array leaves the list empty.
        JSONArray keys = json.optJSONArray("keys");
        try {
            int l = keys == null ? 0 : keys.length();
            for (int i = 0; i < l; i++) {
                // A non-object element throws and stops the loop, keeping the keys read so far.
                // keys() returns this same list, not a copy.
                keys_.add(keys.getJSONObject(i).optString("key"));
            }
        } catch (JSONException e) {
            Utils.error(e);
        }
    }

    public String token() {
        return token_;
    }

    public List<String> keys() {
        return keys_;
    }
}
