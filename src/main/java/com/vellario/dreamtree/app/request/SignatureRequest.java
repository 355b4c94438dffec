/*
 * Builds a GET request to the signature endpoint. It sends the number of keys wanted, fixed at
 * construction, together with the stored token and user id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignatureRequest extends GetRequest {

	RequestCompletedListener handler_;
	Context context_;
	String path_;
	int keyCount_; 
	public SignatureRequest(Context context,String path,int keyCount,
			RequestCompletedListener handler){
		handler_ = handler;
		context_ = context;
		path_ = path;
		keyCount_ =  keyCount;
	}
	
	@Override
	public String getUrl() {
		return Configure.HOST + "qiniu_signature/";
	}

	@Override
	public List<NameValuePair> getArguments() {
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));
		items.add(new BasicNameValuePair("user_id", 
				LocalStorage.selfId(context_)));
		// keyCount 3 is sent as key_count=3. No range check is made, so a zero or negative count
		// is passed on as given.
		items.add(new BasicNameValuePair("key_count",
				Integer.toString(keyCount_)));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
