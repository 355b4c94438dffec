/*
 * Builds a DELETE for one homework entry, by the id given at construction. The stored access token
 * and user id go in the body. The Context is kept so LocalStorage can be read each time getEntity
 * runs.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteHomework extends DeleteRequest {

    // Public API

    public DeleteHomework(Context context, int homeworkId, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        homeworkId_ = homeworkId;
    }

    @Override
    public String getUrl() {
        // A homeworkId of 30 gives "homeworks/30/" after the host.
        return Configure.HOST + "homeworks/" + homeworkId_ + "/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        // A new list is built per call, holding exactly two pairs in the order access_token,
        // user_id.
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        params.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private members

    int classId_;
    private RequestCompletedListener handler_;
    Context context_;
    int homeworkId_;
}
