/*
 * Builds a PUT request that changes the password of the stored user. The entity holds the stored
 * token and user id along with the old and new passwords given at construction.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPasswordRequest extends PutRequest {

	/**
	 * The current password as passed in, sent under the name old_password.
	 */
	private String original_;
	private String password_;
	private RequestCompletedListener handler_;
	private Context activity_;
	
	public ResetPasswordRequest(Context activity, 
			String original, 
			String password,
			RequestCompletedListener handler) {
		original_ = original;
		password_ = password;
		handler_ = handler;
		activity_ = activity;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "password/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		// Both passwords are sent exactly as passed in. Any checks on length or on a repeated
		// entry must happen before construction, since none are made here.
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token", 
				LocalStorage.accessToken(activity_)));
		items.add(new BasicNameValuePair("user_id", 
				LocalStorage.selfId(activity_)));
		items.add(new BasicNameValuePair("old_password",original_));
		items.add(new BasicNameValuePair("new_password",password_));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		// Returns the listener given at construction, unchanged.
		return handler_;
	}



}
