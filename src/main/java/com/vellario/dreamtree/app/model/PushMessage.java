/*
 * Models a push notification payload and sends payloads through the AVOS Cloud AVPush service. A
 * message either wraps received JSON, which is kept as it is, or is assembled by Builder, which
 * trims the alert and fixes the sound. toJSONObject produces the JSON form, building it once and
 * then reusing it. send is static and pushes any JSON object to a channel in the background.
 */
package com.vellario.dreamtree.app.model;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.SendCallback;
import com.vellario.dreamtree.app.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    public static final String ACTION_SCHOOL_NEWS = "com.vellario.dreamtree.app.SCHOOL_NEWS";
    public static final String ACTION_SCHOOL_NEWS_INTERNAL = "com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL";
    public static final String ACTION_MENUS = "com.vellario.dreamtree.app.MENUS";
    public static final String ACTION_HOMEWORK = "com.vellario.dreamtree.app.HOMEWORK";
    public static final String ACTION_CLASS_NEWS = "com.vellario.dreamtree.app.CLASS_NEWS";
    public static final String ACTION_MOMENTS = "com.vellario.dreamtree.app.MOMENTS";
    public static final String ACTION_CHATS = "com.vellario.dreamtree.app.CHATS";
    public static final String ACTION_ATTENDANCE = "com.vellario.dreamtree.app.ATTENDANCE";

    /**
     * Holds every action constant above except ACTION_ATTENDANCE.
     */
    public static final String[] ACTIONS = {
            ACTION_SCHOOL_NEWS,
            ACTION_SCHOOL_NEWS_INTERNAL,
            ACTION_MENUS,
            ACTION_HOMEWORK,
            ACTION_CLASS_NEWS,
            ACTION_MOMENTS,
            ACTION_CHATS
    };

    private String action_;
    private String alert_;
    private String sound_;
    private int userId_;
    private JSONObject data_;

    private PushMessage() {
    }

    /**
     * Missing keys give empty strings and a user id of 0. sound_ is not read from the JSON, and
     * toJSONObject later returns this same object.
     */
    public PushMessage(JSONObject data) {
        alert_ = data.optString("alert");
        action_ = data.optString("action");
        userId_ = data.optInt("user_id");
        data_ = data;
    }

    public static class Builder {
        private String action_ = "";
        private String alert_;
        private int userId_;

        public Builder(){}

        public Builder action(String action) {
            action_ = action;
            return this;
        }

        public Builder alert(String alert) {
            // Keeps the first 20 chars: a 25-char alert becomes chars 0 to 19, while null or
            // shorter alerts pass through unchanged.
            if (alert != null && alert.length() > 20) {
                // make sure the $alert does not exceed the max length of notification
                alert_ = alert.substring(0, 20);
            } else {
                alert_ = alert;
            }

            return this;
        }

        /**
         * Set userId if the message is for specific user.
         */
        public Builder userId(int id) {
            userId_ = id;
            return this;
        }

        public PushMessage build() {
            // data_ stays null here, so toJSONObject builds the JSON on its first call.
            PushMessage message = new PushMessage();

            message.action_ = action_;
            message.alert_ = alert_;
            message.userId_ = userId_;

            message.sound_ = "cheering.caf";

            return message;
        }
    }

    public static void send(String channel, JSONObject data) {
        AVPush push = new AVPush();
        push.setChannel(channel);
        push.setData(data);
        // The call returns at once and a failure only reaches this callback, where it is passed to
        // Utils.error, so callers get no result.
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    Utils.error(e);
                }
            }
        });
    }

    /**
     * Get the push action.
     *
     * @return The action.
     */
    public String action() {
        return action_;
    }

    public String alert() {
        return alert_;
    }

    public int userId() {
        return userId_;
    }

    public JSONObject toJSONObject() {
        // Later calls return the cached object, so changes a caller makes to it show up in every
        // later call.
        if (data_ != null) {
            return data_;
        }

        data_ = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a message built without an
            // alert has no alert entry.
            data_.put("alert", alert_);
            data_.put("action", action_);
            data_.put("user_id", userId_);
            data_.put("sound", "cheering.caf");
        } catch (JSONException e) {
            Utils.error(e);
        }

        return data_;
    }
}
