/*
 * POSTs a phone number and password to sessions/ along with this device's UUID. Like the sms
 * request, it sends no stored access token or user id.
 */
package com.vellario.dreamtree.app.request;

import android.app.Activity;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends PostRequest {
    private String phoneNumber_;
    private String password_;
    private RequestCompletedListener handler_;
    /**
     * The Activity is used only to look up the device UUID when the entity is built.
     */
    private Activity activity_;
    public LoginRequest(Activity activity, String phoneNumber, String password, RequestCompletedListener hdlr) {
        phoneNumber_ = phoneNumber;
        password_ = password;
        handler_ = hdlr;
        activity_ = activity;
    }

    @Override
    public String getUrl() {
        return Configure.HOST + "sessions/";
    }

    @Override
    public RequestCompletedListener getHandler() {
        return handler_;
    }

    @Override
    public List<NameValuePair> getEntity() {
        List<NameValuePair> results = new ArrayList<NameValuePair>();
        results.add(new BasicNameValuePair("device_uuid", Utils.deviceUUID(activity_)));
        // device_token is filled with the same UUID value as device_uuid.
        results.add(new BasicNameValuePair("device_token", Utils.deviceUUID(activity_)));
        // device_type is always sent as the constant string "1".
        results.add(new BasicNameValuePair("device_type", "1"));
        results.add(new BasicNameValuePair("phone_number", phoneNumber_));
        // The password is passed as a plain pair. HttpPostAsyncTask adds the signature before
        // sending it as a multipart text field.
        results.add(new BasicNameValuePair("password", password_));
        return  results;
    }
}
