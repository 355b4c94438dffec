package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Off;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateAbsenceRequest extends PutRequest {
    RequestCompletedListener handler_;
    Off                      off_;
    Context                  context_;

    public UpdateAbsenceRequest(Context context,
                                Off off,
                                RequestCompletedListener handler) {
        handler_ = handler;
        off_ = off;
        context_ = context;
    }

    @Override
    public String getUrl() {
        String base = Configure.HOST + "student_attendances/";
        return base + off_.getId();
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        list.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));

        if (off_.getType() == Off.BUSINESS) {
            list.add(new BasicNameValuePair("state", "business"));
        } else if (off_.getType() == Off.ILLNESS) {
            list.add(new BasicNameValuePair("state", "illness"));
        } else if (off_.getType() == Off.ABSENT) {
            list.add(new BasicNameValuePair("state", "absent"));
        } else if (off_.getType() == Off.PRESENT) {
            list.add(new BasicNameValuePair("state", "present"));
        }

        return list;
    }
}
