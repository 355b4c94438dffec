/*
 * Builds a GET request for the news of the school held in LocalStorage, sending the stored token
 * and user id as arguments.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SchoolNewsRequest extends GetRequest {
	RequestCompletedListener handler_;
	Context context_;
	public SchoolNewsRequest(Context context,
			RequestCompletedListener handler) {

		handler_ = handler;
		context_ = context;
	}

	@Override
	public String getUrl() {
		// The school id is read at call time; id 7 gives HOST + "schools/7/news", with no trailing
		// slash.
		return Configure.HOST + "schools/" + 
				Integer.toString(LocalStorage.schoolId(context_)) + "/news";
	}

	@Override
	public List<NameValuePair> getArguments() {
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token", 
				LocalStorage.accessToken(context_)));
		items.add(new BasicNameValuePair("user_id",
				LocalStorage.selfId(context_)));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
