/*
 * Describes a GET request for the absence list tied to the signed-in user: it supplies the
 * endpoint, a query built from the stored access token and self id, and the listener that receives
 * the result.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AbsenceListRequest extends GetRequest {
    RequestCompletedListener handler_ = null;
    Context context_ = null;
    public AbsenceListRequest(Context context, RequestCompletedListener handler) {
        handler_ = handler;
        context_ = context;
    }
    @Override
    public String getUrl() {
        return Configure.HOST + "absences" + "/my_children";
    }

    @Override
    public List<NameValuePair> getArguments() {
        // Both values are read from LocalStorage on every call, so a token stored after
        // construction is the one that gets sent.
        List<NameValuePair> values = new ArrayList<NameValuePair>();
    	values.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        values.add(new BasicNameValuePair("user_id",
                LocalStorage.selfId(context_)));
        return values;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
