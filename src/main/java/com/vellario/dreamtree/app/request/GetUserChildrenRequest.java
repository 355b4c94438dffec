/*
 * GET for the current user's children list. The user id appears twice, once in the path and once
 * as a query argument next to the access token.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUserChildrenRequest extends GetRequest {
    RequestCompletedListener handler_;
    Context context_;

    public GetUserChildrenRequest(Context context, RequestCompletedListener hdlr) {
        handler_ = hdlr;
        context_ = context;
    }

    @Override
    public String getUrl() {
        // The path is rebuilt from LocalStorage.selfId on every call. For example, selfId "15"
        // gives HOST + "/users/15/children". HttpGetAsyncTask calls getUrl more than once, and
        // each call reads it again.
        return Configure.HOST + "/users/" + LocalStorage.selfId(context_) + "/children";
    }

    @Override
    public List<NameValuePair> getArguments() {
        List<NameValuePair> args = new ArrayList<NameValuePair>();

        args.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        args.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        return args;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
