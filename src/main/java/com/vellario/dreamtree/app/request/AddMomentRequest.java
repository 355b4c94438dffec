package com.vellario.dreamtree.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.vellario.dreamtree.app.Configure;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a moment, meaning a text plus images, to the school feed.
 */
public class AddMomentRequest extends PostRequest {
	private RequestCompletedListener handler_ = null;
	private Context context_ = null;
	private String text_ = "";
    private List<String> images_;
    private int classId_;

	public AddMomentRequest(Context activity, int classId, String text,
							List<String> images, RequestCompletedListener handler) {
		handler_ = handler;
		context_ = activity;
		text_ = text;
        images_ = images;
        classId_ = classId;
	}
	
	@Override
	public String getUrl() {
		return Configure.HOST + "moments/";
	}

	@Override
	public List<NameValuePair> getEntity() {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		
		values.add(new BasicNameValuePair("access_token",
				LocalStorage.accessToken(context_)));
		
		values.add(new BasicNameValuePair("user_id", LocalStorage
				.selfId(context_)));
		
		// The school always comes from local storage.
		values.add(new BasicNameValuePair("school_id", Integer
				.toString(LocalStorage.schoolId(context_))));

        // Only teachers post to a specific class
        values.add(new BasicNameValuePair("class_id", User.isTeacher(context_) ? Integer.toString(classId_) : ""));

		values.add(new BasicNameValuePair("text", text_));
		// Images are sent comma-joined, for example ["p1","p2"] as "p1,p2". An empty list sends
		// "".
		values.add(new BasicNameValuePair("images", TextUtils.join(",", images_)));

		return values;
	}

	@Override
	public RequestCompletedListener getHandler() {
		return handler_;
	}

}
