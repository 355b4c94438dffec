/*
 * Posts one menu entry built from a Food item, sending its description, meal id, image path and
 * time along with the stored token, self id and school id.
 */
package com.vellario.dreamtree.app.request;

import android.content.Context;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.model.Food;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddMenuRequest extends PostRequest {
	RequestCompletedListener handler_ = null;
	Context context_ = null;
	int schoolId_;
	int weekDay_;
	/**
	 * Read on every getEntity call, so it must stay non-null for the life of the request.
	 */
	Food food_;

	public AddMenuRequest(Context context, int schoolId, int weekDay,
			Food food, RequestCompletedListener handler) {
		handler_ = handler;
		context_ = context;
		schoolId_ = schoolId;
		weekDay_ = weekDay;
		food_ = food;
	}

	@Override
	public String getUrl() {
		return Configure.HOST + "menus" + "/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));

		values.add(new BasicNameValuePair("user_id", LocalStorage
				.selfId(context_)));

		// The school sent is whatever LocalStorage holds when the body is built.
		values.add(new BasicNameValuePair("school_id", Integer
				.toString(LocalStorage.schoolId(context_))));

		values.add(new BasicNameValuePair("description", food_.getDescription()));
		values.add(new BasicNameValuePair("meal", Integer.toString(food_
				.getMealId())));
		// The image path is sent as text exactly as Food returns it, while the meal id and time
		// are ints converted with Integer.toString.
		values.add(new BasicNameValuePair("image", food_.getImagePath()));
		values.add(new BasicNameValuePair("time", Integer.toString(food_
				.getTime())));
		return values;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}
}
