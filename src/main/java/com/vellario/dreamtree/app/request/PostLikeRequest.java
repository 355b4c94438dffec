/*
 * Builds a POST request that sends a like for one moment. The URL is constant, and the moment id
 * goes in the entity pairs next to the stored token and user id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostLikeRequest extends PostRequest {
	RequestCompletedListener handler_;
	Context context_;
	int momentId_;
	public PostLikeRequest(Context context, int momentId,
			RequestCompletedListener handler){
		handler_ = handler;
		context_ = context;
		momentId_ = momentId;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "likes/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));
		items.add(new BasicNameValuePair("user_id", 
				LocalStorage.selfId(context_)));
		items.add(new BasicNameValuePair("moment_id", 
				Integer.toString(momentId_)));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}
}
