/*
 * Builds a GET request for the moments endpoint. The moment id given at construction travels as a
 * moment_id argument rather than in the path, next to the stored token and user id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 *参数 access_token user_id moment_id
 */
public class MomentsRequest extends GetRequest{

	Context context_;
	RequestCompletedListener handler_;
	int moment_id_;
	
	public MomentsRequest(Context context, int moment_id ,
			RequestCompletedListener handler){
		handler_ = handler;
		context_ = context;
		moment_id_ = moment_id;
	}
	
	@Override
	public String getUrl() {
		// The path is constant, so the caller's id reaches the server only through getArguments.
		return Configure.HOST + "moments/";
	}

	@Override
	public List<NameValuePair> getArguments() {
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token", 
				LocalStorage.accessToken(context_)));
		items.add(new BasicNameValuePair("user_id", 
				LocalStorage.selfId(context_)));
		// String.valueOf turns 42 into "42", giving the pair moment_id=42.
		items.add(new BasicNameValuePair("moment_id", 
				String.valueOf(moment_id_)));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}
	
}
