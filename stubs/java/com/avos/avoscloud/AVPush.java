// Stand-in for the LeanCloud SDK: delivers a push in-process as a broadcast when its channel is subscribed here.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class AVPush {
    private String channel;
    private JSONObject data;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Reaches only this app, and only on a subscribed channel, yet always reports success; the SDK
     * sends through its server.
     */
    public void sendInBackground(SendCallback callback) {
        if (PushService.channels.contains(channel)) {
            Context c = AVOSCloud.applicationContext;
            c.sendBroadcast(new Intent(data.optString("action")).setPackage(c.getPackageName())
                    .putExtra("com.avos.avoscloud.Data", data.toString()));
        }
        callback.done(null);
    }
}
