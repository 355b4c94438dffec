/*
 * Posts a class notice with a title, content and a list of image names for one class, alongside
 * the stored access token and self id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddClassNewsRequest extends PostRequest {
	private RequestCompletedListener handler_ = null;
	Context context_ = null;
	private String content_ = "";
	private String title_ = "";
	private int classId_;
	/**
	 * Kept by reference, so changes to the caller's list before getEntity runs show up in the sent
	 * value.
	 */
	private List<String> images_;

	public AddClassNewsRequest(Context context, int classId, String title,
			String content, List<String> images,
			RequestCompletedListener handler) {
		handler_ = handler;
        classId_ = classId;
		content_ = content;
		title_ = title;
		context_ = context;
		images_ = images;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "class_notices/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();

		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));

		values.add(new BasicNameValuePair("user_id", LocalStorage
				.selfId(context_)));
        values.add(new BasicNameValuePair("class_id", Integer.toString(classId_)));
		values.add(new BasicNameValuePair("title", title_));
		
		values.add(new BasicNameValuePair("content", content_));
		// The joined string is built twice, once for this debug log and again for the body;
		// images_ must be non-null because TextUtils.join iterates it.
		Log.d("-------", TextUtils.join(",", images_));
		// Names are joined with commas, e.g. ["a.jpg", "b.jpg"] becomes "a.jpg,b.jpg", and an
		// empty list yields an empty string.
		values.add(new BasicNameValuePair("images",TextUtils
				.join(",", images_)));

		return values;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}
}
