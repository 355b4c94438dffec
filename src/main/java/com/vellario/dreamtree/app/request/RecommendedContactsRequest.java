/*
 * Builds a GET request for recommended contacts of the stored user. The user's id goes into the
 * path, and no arguments are sent.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class RecommendedContactsRequest extends GetRequest {

	RequestCompletedListener handler_;
	Context context_;
	
	public RecommendedContactsRequest(Context context, RequestCompletedListener handler) {
		handler_ = handler;
		context_ = context;
	}
	
	@Override
	public String getUrl() {
		// This uses LocalStorage.userId, an int, instead of the selfId string the other requests
		// send, so id 4 gives HOST + "users/4/recommended-contacts/".
		return Configure.HOST + "users/" + 
				Integer.toString(LocalStorage.userId(context_)) +
				"/recommended-contacts/";
	}

	@Override
	public List<NameValuePair> getArguments() {
		// The empty list means no query pairs at all, not even a token.
		return new ArrayList<NameValuePair>();
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
