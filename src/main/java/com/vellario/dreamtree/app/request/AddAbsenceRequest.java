/*
 * Posts a new absence record built from an Off model, sending the stored access token and self id
 * followed by the student, time range, state and an optional type label. Callers pass the listener
 * that getHandler hands back when the request completes.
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

public class AddAbsenceRequest extends PostRequest {
    private RequestCompletedListener handler_ = null;
    private Context context_ = null;
    /**
     * Must be non-null by the time getEntity runs, since every field after user_id is read from
     * it.
     */
    private Off off_;

    public AddAbsenceRequest(Context context, Off off,
                             RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
        off_ = off;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "absences";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        values.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));

        values.add(new BasicNameValuePair("student_id", Integer.toString(off_.getStudentId())));
        values.add(new BasicNameValuePair("start_time", Integer.toString(off_.getStartTime())));
        values.add(new BasicNameValuePair("end_time", Integer.toString(off_.getEndTime())));
        values.add(new BasicNameValuePair("state", Integer.toString(off_.getState())));
        // Only the two known type codes map to a label; for any other code the type field is left
        // out of the body entirely rather than sent empty. For example, an Off whose type is
        // BUSINESS yields type=business.
        if (off_.getType() == Off.BUSINESS)
            values.add(new BasicNameValuePair("type", "business"));
        else if (off_.getType() == Off.ILLNESS)
            values.add(new BasicNameValuePair("type", "illness"));

        return values;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
