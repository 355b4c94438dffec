/*
 * Builds a PUT request that binds a child, by name, to a class. The URL is constant and has no
 * trailing slash. The entity carries the stored token and user id plus the child name and class id
 * given at construction.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PutBindingChildRequest extends PutRequest {
	RequestCompletedListener handler_;
	int classId_;
	String childName_;
	Context context_;
	public PutBindingChildRequest(Context context,int classId,String childName,
			RequestCompletedListener handler){
		
		handler_ = handler;
		classId_ = classId;
		childName_ = childName;
		context_ = context;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "children/" +
		"binding_child";
	}

	@Override
	public List<NameValuePair> getEntity() {
		// The list is rebuilt on every call, so the stored token and id are current at send time.
		// The pairs keep the order they are added in here.
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token", 
				LocalStorage.accessToken(context_)));
		items.add(new BasicNameValuePair("user_id", 
				LocalStorage.selfId(context_)));
		items.add(new BasicNameValuePair("name",childName_));
		// The int class id is sent as text, so 3 becomes class_id=3; the child name is passed
		// through unchanged.
		items.add(new BasicNameValuePair("class_id",String.valueOf(classId_)));
		items.add(new BasicNameValuePair("user_id",LocalStorage.selfId(context_)));
		return items;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
