package com.vellario.dreamtree.app.request;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WsRequest {
    private static final String TAG = "WsRequest";

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;
    public static final int STATUS_ACCOUNT_DISABLED = 20;

    public static String defaultResponse() {
        JSONObject o = new JSONObject();
        try {
            o.put("status", STATUS_FAIL);
            o.put("message", "无法连接到网路");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return o.toString();
    }

    public abstract String getUrl();
    public abstract RequestCompletedListener getHandler();
}
