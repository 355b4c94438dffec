/*
 * POSTs a feedback text together with the stored credentials, the device name and the app's
 * version code and name. HttpPostAsyncTask sends each pair as a UTF-8 multipart text field.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackRequest extends PostRequest {
    Context context_;
    String content_;
    RequestCompletedListener handler_;
    public FeedbackRequest(Context context, String content, RequestCompletedListener hdlr) {
        context_ = context;
        content_ = content;
        handler_ = hdlr;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "feedbacks/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("access_token", LocalStorage.accessToken(context_)));
        args.add(new BasicNameValuePair("user_id", LocalStorage.selfId(context_)));
        // content_ is sent exactly as the caller passed it. Nothing here trims it or checks it for
        // being empty.
        args.add(new BasicNameValuePair("content", content_));
        args.add(new BasicNameValuePair("device_type", Utils.deviceName()));
        // Every pair value must be a string, so the numeric version code is converted to text. For
        // example, code 12 is sent as "12", next to the separate version_name field.
        args.add(new BasicNameValuePair("version_code", Integer.toString(Utils.versionCode(context_))));
        args.add(new BasicNameValuePair("version_name", Utils.versionName(context_)));
        return args;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
