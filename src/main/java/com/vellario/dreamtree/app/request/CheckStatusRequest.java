/*
 * Builds a GET for the current user's status, with the user id taken from LocalStorage and placed
 * in the URL path. The argument list is empty, so this request sends no access_token or user_id
 * pair.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CheckStatusRequest extends GetRequest {

    // Public interface

    public CheckStatusRequest(Context context, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
    }

    @Override
    public String getUrl() {
        // With a stored user id of 3, the path after the host is "users/3/status/". The id is
        // looked up each time getUrl runs.
        return Configure.HOST + "users/" + Integer.toString(LocalStorage.userId(context_)) + "/status/";
    }

    public List<NameValuePair> getArguments() {
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private member variables

    RequestCompletedListener handler_;
    Context context_;
}
