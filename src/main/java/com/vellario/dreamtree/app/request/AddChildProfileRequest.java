/*
 * Posts a new child profile for the signed-in user, turning a ChildProfile into form fields for
 * name, birthday, hobby, class and, when present, avatar.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.ChildProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddChildProfileRequest extends PostRequest {
	RequestCompletedListener handler_;
	ChildProfile profile_;
	Context context_;

	public AddChildProfileRequest(Context context, ChildProfile profile,
			RequestCompletedListener handler) {
		handler_ = handler;
		profile_ = profile;
		context_ = context;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "children/";
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));
		values.add(new BasicNameValuePair("user_id", LocalStorage
				.selfId(context_)));

		values.add(new BasicNameValuePair("name", profile_.name()));
		// The birthday is a long and is sent as its decimal text, e.g. 1262304000 becomes
		// "1262304000"; the unit is whatever ChildProfile stores.
		values.add(new BasicNameValuePair("birthday", Long.toString(profile_
				.birthday())));
		values.add(new BasicNameValuePair("hobby", profile_.hobby()));
        values.add(new BasicNameValuePair("class_id", Integer.toString(profile_.classId())));

		// TextUtils.isEmpty treats null and "" alike, so a profile without an avatar omits the
		// field instead of sending an empty value.
		if (!TextUtils.isEmpty(profile_.avatar()))
			values.add(new BasicNameValuePair("avatar", profile_.avatar()));

		return values;
	}
}
