/*
 * Builds a GET for a school's classes. It holds no Context and reads nothing from LocalStorage. It
 * sends only the school id given at construction, as a school_id argument.
 */
package com.vellario.dreamtree.app.request;

import com.vellario.dreamtree.app.Configure;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClassesRequest extends GetRequest {

    // Public interface

    public ClassesRequest(int schoolId, RequestCompletedListener handler) {
        handler_ = handler;
        schoolId_ = schoolId;
    }

    @Override
    public String getUrl() {
        // The path is constant, so the school is identified only by the argument below.
        return Configure.HOST + "school/classes/";
    }

    public List<NameValuePair> getArguments() {
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        // For schoolId 4, the single pair sent is school_id=4.
        params.add(new BasicNameValuePair("school_id", Integer.toString(schoolId_)));
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private member variables

    RequestCompletedListener handler_;
    int schoolId_;
}
