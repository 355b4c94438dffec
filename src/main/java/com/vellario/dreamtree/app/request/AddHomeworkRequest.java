/*
 * Posts a homework assignment for one class, with its text and comma-joined image names plus the
 * stored access token and self id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddHomeworkRequest extends PostRequest {
	private RequestCompletedListener handler_ = null;
	private Context context_ = null;
	private String content_;
	private List<String> images_;
    private int classId_;

	/**
	 * The Context parameter is named activity, but it is used only to read values from
	 * LocalStorage.
	 */
	public AddHomeworkRequest(Context activity, int classId, String content,
			List<String> images, RequestCompletedListener handler) {
		handler_ = handler;
		context_ = activity;
        classId_ = classId;
		content_ = content;
		images_ = images;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "homeworks/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();

		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));

		values.add(new BasicNameValuePair("user_id", LocalStorage
				.selfId(context_)));
		
		values.add(new BasicNameValuePair("content", content_));
		values.add(new BasicNameValuePair("class_id", Integer.toString(classId_)));
		// images_ must be non-null; ["p1.png"] is sent as "p1.png", two entries as
		// "p1.png,p2.png", and an empty list as an empty string.
		values.add(new BasicNameValuePair("images",TextUtils
				.join(",", images_)));

		return values;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}
}
