package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Moment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a comment on a moment, optionally as a reply.
 */
public class AddCommentRequest extends PostRequest {
    private RequestCompletedListener handler = null;
    private Context context_ = null;
    private Moment.Comment comment;

    public AddCommentRequest(Context context, Moment.Comment comment,
                             RequestCompletedListener handler) {
        this.handler = handler;
        context_ = context;
        this.comment = comment;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "comments/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("access_token",
                LocalStorage.accessToken(context_)));
        values.add(new BasicNameValuePair("user_id", LocalStorage
                .selfId(context_)));
        values.add(new BasicNameValuePair("moment_id", Integer
                .toString(comment.getMomentId())));
        // reply_to is always sent, even when the comment is not a reply, using whatever integer
        // getReplyTo returns.
        values.add(new BasicNameValuePair("reply_to", Integer
                .toString(comment.getReplyTo())));
        values.add(new BasicNameValuePair("content", comment.getContent()));
        return values;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler;
    }

    public List<NameValuePair> getArguments() {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("access_token",
                LocalStorage.accessToken(context_)));
        // Same moment, reply and content values as the entity body, in the same order.
        values.add(new BasicNameValuePair("moment_id", Integer
                .toString(comment.getMomentId())));
        values.add(new BasicNameValuePair("reply_to", Integer
                .toString(comment.getReplyTo())));
        values.add(new BasicNameValuePair("content", comment.getContent()));
        return values;
    }
}
