/*
 * Posts a new pick-up person for a student, sending the picker's name, avatar path and relation
 * with the stored access token and self id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Picker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddPickerRequest extends PostRequest {
	private RequestCompletedListener handler_ = null;
	Context context_ = null;
	int studentId_;
	String userName_;
	String userAvatar_;
	String relation_;
	
	/**
	 * The picker's fields are copied out here, so the Picker must be non-null and later edits to
	 * it do not change what getEntity sends.
	 */
	public AddPickerRequest(Context context, int studentId, Picker picker, RequestCompletedListener handler) {
		handler_ = handler;
		context_ = context;
		studentId_ = studentId;
		userName_ = picker.getUserName();
		userAvatar_ = picker.getUserAvatarPath();
		relation_ = picker.getRelation();
	}
	
	@Override
	public String getUrl() {
		return Configure.HOST + "pickers/";
	}
	
	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));
		values.add(new BasicNameValuePair("user_id",
				LocalStorage.selfId(context_)));

		// Each string field is sent as it was captured, and none is skipped when empty.
		values.add(new BasicNameValuePair("student_id", Integer.toString(studentId_)));
		values.add(new BasicNameValuePair("user_name", userName_));
		values.add(new BasicNameValuePair("user_avatar", userAvatar_));
		values.add(new BasicNameValuePair("relation", relation_));
		
		return values;
	}
	
	@Override
	public RequestCompletedListener getHandler(){
		return handler_;
	}

}
