/*
 * Builds a PUT request for a forgotten password. Instead of a stored token, the entity sends the
 * device id, phone number and verification code, and carries the new password.
 */
package com.vellario.dreamtree.app.request;

import android.app.Activity;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetPasswordRequest extends PutRequest {

	private String phoneNumber_;
	private String password_;
	private int verificationCode_;
	private RequestCompletedListener handler_;
	/**
	 * The activity is kept only so that Utils.deviceUUID can be called with it when the entity is
	 * built.
	 */
	private Activity activity_;
	
	public SetPasswordRequest(Activity activity, String phoneNumber, int code, String password, 
			RequestCompletedListener handler) {
		phoneNumber_ = phoneNumber;
		password_ = password;
		verificationCode_ = code;
		handler_ = handler;
		activity_ = activity;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "password/forgot/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("device_uuid", 
				Utils.deviceUUID(activity_)));
		items.add(new BasicNameValuePair("phone_number", phoneNumber_));
		items.add(new BasicNameValuePair("password", password_));
		// The int code is sent as text, so 4821 becomes verification_code=4821.
		items.add(new BasicNameValuePair("verification_code",Integer.toString(verificationCode_)));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
