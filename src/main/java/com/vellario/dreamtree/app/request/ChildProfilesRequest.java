/*
 * Prepares a GET for the children listed under the current user, reading the user id from
 * LocalStorage into the path. No arguments are sent, and getArguments returns a new empty list on
 * every call.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ChildProfilesRequest extends GetRequest {

    // Api

    public ChildProfilesRequest(Context context, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
    }

    public String getUrl() {
        // For a stored user id of 3, the path after the host is "users/3/children/".
        return Configure.HOST + "users/" + Integer.toString(LocalStorage.userId(context_)) + "/children/";
    }

    public List<NameValuePair> getArguments() {
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private members

    RequestCompletedListener handler_;
    Context context_;
}
