/*
 * POSTs a phone number and this device's UUID to the sms endpoint. Unlike the logged-in requests,
 * it sends no access token or user id.
 */
package com.vellario.dreamtree.app.request;

import android.app.Activity;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FetchVerificationCodeRequest extends PostRequest {
    private String phoneNumber_;
    private RequestCompletedListener handler_;
    /**
     * The Activity is kept only so Utils.deviceUUID can be called when the entity is built.
     */
    private Activity activity_;

    public FetchVerificationCodeRequest(Activity activity, String phoneNumber, RequestCompletedListener hdlr) {
        phoneNumber_ = phoneNumber;
        handler_ = hdlr;
        activity_ = activity;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "sms/";
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> results = new ArrayList<NameValuePair>();
        // The UUID comes first and the phone number second. This order only affects the order of
        // the pairs handed to Utils.appendSignature.
        results.add(new BasicNameValuePair("device_uuid", Utils.deviceUUID(activity_)));
        results.add(new BasicNameValuePair("phone_number", phoneNumber_));
        return  results;
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }
}
