/*
 * Posts a school news item to the school_news endpoint with a title, content and comma-joined
 * image names, plus the stored access token and self id.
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

public class AddSchoolNewsRequest extends PostRequest {
	private RequestCompletedListener handler_ = null;
	Context context_ = null;
	private String content_ = "";
	private String title_ = "";
	private int schoolId_;
	/**
	 * Kept by reference, so the joined value reflects the list's contents at the moment getEntity
	 * is called.
	 */
	private List<String> images_;

	public AddSchoolNewsRequest(Context context, int schoolId, String title,
			String content, List<String> images,
			RequestCompletedListener handler) {
		handler_ = handler;
		schoolId_ = schoolId;
		content_ = content;
		title_ = title;
		context_ = context;
		images_ = images;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "school_news/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();

		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));

		values.add(new BasicNameValuePair("user_id", LocalStorage
				.selfId(context_)));
		// The school comes from local storage, not from schoolId_.
		values.add(new BasicNameValuePair("school_id", Integer
				.toString(LocalStorage.schoolId(context_))));
		// The title and content are sent unchanged, even when empty.
		values.add(new BasicNameValuePair("title", title_));

		values.add(new BasicNameValuePair("content", content_));
		// Names are comma-joined, e.g. ["n1.jpg", "n2.jpg"] gives "n1.jpg,n2.jpg"; the list must
		// be non-null.
		values.add(new BasicNameValuePair("images", TextUtils
				.join(",", images_)));

		return values;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}
}
