/*
 * Builds a GET for a school's attendance report. The URL embeds the school id, and the arguments
 * carry the stored access token and user id. All three values are read from LocalStorage through
 * the kept Context each time getUrl or getArguments runs, not when the object is built.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AttendanceStatsRequest extends GetRequest {

    // Public interface

    public AttendanceStatsRequest(Context context, RequestCompletedListener handler) {
        handler_= handler;
        context_ = context;
    }

    @Override
    public String getUrl() {
        // The school id is appended to Configure.HOST with no separator added here, so a stored id
        // of 12 gives "schools/12/attendance_report" after the host, with no trailing slash.
        return Configure.HOST + "schools/" + Integer.toString(LocalStorage.schoolId(context_)) + "/attendance_report";
    }

    public List<NameValuePair> getArguments() {
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        params.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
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
