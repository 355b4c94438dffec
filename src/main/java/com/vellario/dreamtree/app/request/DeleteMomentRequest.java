/*
 * Builds a DELETE for one moment, by the id passed at construction. The id goes into the path, and
 * the body carries the stored access token and user id, looked up through the kept Context each
 * time getEntity runs.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteMomentRequest extends DeleteRequest {

    // API

    public DeleteMomentRequest(Context context, int momentId, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        momentId_ = momentId;
    }

    @Override
    public String getUrl() {
        // A momentId of 13 gives "moments/13/" after the host.
        return Configure.HOST + "moments/" + Integer.toString(momentId_) + "/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        // A new list is built on every call, with two pairs in the order access_token, user_id.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        params.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private members

    private RequestCompletedListener handler_;
    Context context_;
    private int momentId_;
}
