/*
 * Builds a POST that files a complaint. The body combines the stored access token and user id with
 * four fields from the Complaint passed in. Both the Complaint and LocalStorage are read only when
 * getEntity runs, so the values present at that moment are the ones sent.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Complaint;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ComplainRequest extends PostRequest {

    // Public interface

    public ComplainRequest(Context context, Complaint complaint, RequestCompletedListener handler) {
        context_ = context;
        complaint_ = complaint;
        handler_ = handler;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "complaint/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List <NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        params.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        // The type and detail values are sent as returned. The two ints below are turned into
        // decimal strings, so a messageType of 2 and a messageId of 15 become "2" and "15".
        params.add(new BasicNameValuePair("type", complaint_.type()));
        params.add(new BasicNameValuePair("detail", complaint_.detail()));
        params.add(new BasicNameValuePair("message_type", Integer.toString(complaint_.messageType())));
        params.add(new BasicNameValuePair("message_id", Integer.toString(complaint_.messageId())));
        return params;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    // Private members

    private Context context_;
    private Complaint complaint_;
    private RequestCompletedListener handler_;
}
