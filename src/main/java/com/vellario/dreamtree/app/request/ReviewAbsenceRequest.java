/*
 * Builds a PUT request that sends a review decision for one absence. The Off model supplies both
 * the absence id for the path and the state for the entity, and both are read from it only when
 * asked for.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Off;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReviewAbsenceRequest extends PutRequest {
	RequestCompletedListener handler_;
	Off off_;
	Context context_;
	public ReviewAbsenceRequest(Context context,Off off,
			RequestCompletedListener handler){
		
		handler_ = handler; 
		off_ = off;
		context_ = context;
	}
	@Override
	public String getUrl() {
		// The id is read from off_ when the URL is built, so a change to that Off object before
		// sending changes the target. There is no trailing slash.
		return Configure.HOST + "absences/" +
				off_.getAbsenceId();
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("access_token", 
				LocalStorage.accessToken(context_)));
		items.add(new BasicNameValuePair("user_id", 
				LocalStorage.selfId(context_)));
		// The state is read at call time and sent as text, so 2 becomes state=2.
		items.add(new BasicNameValuePair("state",Integer.toString(off_.getState())));
		return items;
	}

}
