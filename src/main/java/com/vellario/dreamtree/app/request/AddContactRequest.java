/*
 * Sends a PUT that adds the user identified by target_ to the signed-in user's contacts.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddContactRequest extends PutRequest {
	RequestCompletedListener handler_;
	int target_; // id of contact to add
	Context context_;

	public AddContactRequest(Context context, int targetUser,
			RequestCompletedListener handler) {
		handler_ = handler;
		target_ = targetUser;
		context_ = context;
	}

	@Override
	public String getUrl() {
		// The owner's id goes in the path, e.g. user id 42 gives HOST + "users/42/contacts/", so
		// the body needs only the target.
		return Configure.HOST + "users" + "/"
				+ Integer.toString(LocalStorage.userId(context_)) + "/contacts/";
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

	@Override
	public List<NameValuePair> getEntity() {
		// No access token or self id goes in this body.
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("target", Integer.toString(target_)));
		return values;
	}
}
