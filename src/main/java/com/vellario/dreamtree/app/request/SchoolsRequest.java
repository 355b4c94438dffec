/*
 * Builds a GET request for the school list. It needs no context, since it reads no stored token or
 * user id.
 */
package com.vellario.dreamtree.app.request;

import com.vellario.dreamtree.app.Configure;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SchoolsRequest extends GetRequest {
	
	RequestCompletedListener handler_;
	public SchoolsRequest(RequestCompletedListener handler) {
		handler_ = handler;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "schools/";
	}

	@Override
	public List<NameValuePair> getArguments() {
		// The empty list means the list is asked for without any query pairs.
		return new ArrayList<NameValuePair>();
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
