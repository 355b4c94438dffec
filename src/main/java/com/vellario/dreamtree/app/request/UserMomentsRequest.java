package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class UserMomentsRequest extends GetRequest {
    RequestCompletedListener handler_;
    Context context_;

    public UserMomentsRequest(Context context, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
    }

    @Override
    public String getUrl() {
        String base = Configure.HOST + "users/";
        return base + Integer.toString(LocalStorage.userId(context_)) + "/moments/";
    }

    @Override
    public List<NameValuePair> getArguments() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        return list;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
