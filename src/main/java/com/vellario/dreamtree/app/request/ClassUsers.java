/*
 * Prepares a GET for users of the classes held in LocalStorage. The result of Utils.params over
 * that class data goes straight into the URL path. The argument list is always empty, so the path
 * alone selects the classes.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ClassUsers extends GetRequest {

    // Public interface

    public ClassUsers(Context context,
                      RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
    }

    public String getUrl() {
        // The class data is read on each getUrl call, so classes stored after construction are
        // included.
        return Configure.HOST + "classes/" + Utils.params(LocalStorage.classes(context_)) + "/users/";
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
