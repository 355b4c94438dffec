/*
 * Sends a PUT that marks attendance for one student, taking the student id from an Off and the
 * numeric user id from local storage.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Off;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddAttendanceRequest extends PutRequest {
    private RequestCompletedListener handler_ = null;
    private Context context_ = null;
    /**
     * Only getStudentId is read from this object; its times, state and type are not sent.
     */
    private Off off_;

    public AddAttendanceRequest(Context context, Off off,
                                RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        off_ = off;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "attendance/";
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        // The numeric userId is formatted with Integer.toString here, where the other requests
        // send selfId directly. The body holds just these two fields and no access token.
        values.add(new BasicNameValuePair("user_id", Integer.toString(LocalStorage.userId(context_))));
        values.add(new BasicNameValuePair("student_id", Integer.toString(off_.getStudentId())));
        return values;
    }
}
