/*
 * Handles LeanCloud real-time messaging callbacks. Session and presence events are only logged. An
 * incoming message's body is parsed as JSON for its chat_id, the full chat record is fetched
 * through User.getChat, and on success it is stored with Chat.add and observers of
 * RECENT_CHATS_URI are notified.
 */
package com.vellario.dreamtree.app;

import android.content.Context;

import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.AVMessageReceiver;
import com.avos.avoscloud.LogUtil;
import com.avos.avoscloud.Session;
import com.vellario.dreamtree.app.model.Chat;
import com.vellario.dreamtree.app.provider.ChatProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends AVMessageReceiver {

    @Override
    public void onSessionOpen(Context context, Session session) {
        Utils.log( "session is open");
    }

    @Override
    public void onSessionPaused(Context context, Session session) {
        Utils.log( "session is paused");
    }

    @Override
    public void onSessionResumed(Context context, Session session) {
        Utils.log(  "session is resumed");
    }

    @Override
    public void onMessage(final Context context, final Session session, final AVMessage msg) {
        JSONObject json;
        try {
            // A body that is not valid JSON is logged and dropped; no chat is fetched.
            json = new JSONObject(msg.getMessage());
        } catch (JSONException e) {
            Utils.error(e);
            return;
        }
        // optInt gives 0 when chat_id is missing, so the request then asks for chat 0.
        User.getChat(context, json.optInt("chat_id"),
            new RequestCompletedListener() {
                @Override
                public void onSucceed(JSONObject response) {
                    // The stored fields come from the data object of the server response, not from
                    // the pushed message, which is used only for its id.
                    JSONObject jsonObject = response.optJSONObject("data");
                    // 保存聊天内容
                    Chat.add(context, jsonObject.optInt("chat_id"),
                            jsonObject.optInt("sender"), jsonObject.optInt("receiver"),
                            jsonObject.optString("text"), jsonObject.optString("images"), jsonObject.optString("thumbnails"),
                            jsonObject.optInt("time"));
                    // Tells observers registered on the recent-chats URI that its data changed.
                    context.getContentResolver().notifyChange(ChatProvider.RECENT_CHATS_URI, null);
                }
                @Override
                public void onFail(JSONObject response) {
                    // Do nothing.
                }
            });
    }

    @Override
    public void onMessageSent(Context context, Session session, AVMessage msg) {
    }

    @Override
    public void onMessageFailure(Context context, Session session, AVMessage msg) {
        Utils.log("message failed :" + msg.getMessage());
    }

    @Override
    public void onStatusOnline(Context context, Session session, List<String> peerIds) {
        Utils.log( "status online :" + peerIds.toString());
    }

    @Override
    public void onStatusOffline(Context context, Session session, List<String> peerIds) {
        Utils.log( "status offline :" + peerIds.toString());
    }

    @Override
    public void onError(Context context, Session session, Throwable e) {
        LogUtil.log.e("session error", (Exception) e);
    }

}
