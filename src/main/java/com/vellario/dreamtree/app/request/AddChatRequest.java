/*
 * Posts one chat message from sender to receiver, carrying text and an image name along with the
 * stored access token and self id; the caller's listener is returned through getHandler.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddChatRequest extends PostRequest {
    private int sender_;
    private int receiver_;
    /**
     * These defaults are replaced by whatever the constructor receives, so passing null still
     * leaves the field null.
     */
    private String content_ = "";
    private String imageName_ = "";
    private RequestCompletedListener handler_;
    private Context context_;

    public AddChatRequest(Context context, int sender, int receiver,
                          String content, String imageName, RequestCompletedListener handler) {
        sender_ = sender;
        receiver_ = receiver;
        handler_ = handler;
        content_ = content;
        imageName_ = imageName;
        context_ = context;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "chats" + "/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("access_token",
                LocalStorage.accessToken(context_)));
        values.add(new BasicNameValuePair("user_id", LocalStorage
                .selfId(context_)));

        values.add(new BasicNameValuePair("sender", Integer.toString(sender_)));
        values.add(new BasicNameValuePair("receiver", Integer.toString(receiver_)));
        // Text and images are both always added, even when empty, so a text-only message still
        // carries an images field.
        values.add(new BasicNameValuePair("text", content_));

        // The image name goes out unchanged, with no joining or splitting, so each message carries
        // a single name string.
        values.add(new BasicNameValuePair("images", imageName_));

        return values;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

}
