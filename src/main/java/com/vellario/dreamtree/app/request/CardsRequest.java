/*
 * Builds a GET for one child's cards. The child id given at construction fixes the URL path for
 * the object's life. The access token and user id are read from LocalStorage through the stored
 * Context each time getArguments runs.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CardsRequest extends GetRequest {

    // API

    public CardsRequest(Context context, int studentId, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        studentId_ = studentId;
    }

    @Override
    public String getUrl() {
        // For studentId 7 the path after the host is "children/7/cards/".
        return Configure.HOST + "children/" + Integer.toString(studentId_) + "/cards/";
    }

    public List<NameValuePair> getArguments() {
        // A new list is built on each call, so a caller that changes it does not affect later
        // calls.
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

    RequestCompletedListener handler_;
    Context context_;
    int studentId_;
}
