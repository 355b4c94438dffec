/*
 * Sends free-text feedback from the user to the server through User.feedBack. While the request
 * runs a progress dialog is shown. On success a confirmation toast appears and the screen closes.
 * On failure the dialog is dismissed and the server's message, or a generic one, is shown, leaving
 * the text in place for another try.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

public class FeedbackActivity extends StatisticsActivity{
	
	EditText content;
	Button send;
	
	/**
	 * Minimum count of non-whitespace-padded characters; for example "  abc  " trims to 3 and is
	 * rejected.
	 */
	static final int MIN_LENGTH = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		Utils.setCustomViewWithBack(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		content = (EditText) findViewById(R.id.activity_feedback_content);
		send = (Button) findViewById(R.id.activity_feedback_send);
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable text = content.getText();
				// The trimmed length ignores only leading and trailing whitespace, so inner spaces
				// still count.
				if(TextUtils.isEmpty(text)|| TextUtils.getTrimmedLength(text)   < MIN_LENGTH){
					Utils.showToast(FeedbackActivity.this, R.string.feedback_too_short);
					return;
				}
				final ProgressDialog dialog = Utils.createProgressDialog(FeedbackActivity.this);
				dialog.show();
				
				User.feedBack(FeedbackActivity.this, text.toString(), new RequestCompletedListener() {

					@Override
					public void onSucceed(JSONObject message) {
						Utils.showToast(FeedbackActivity.this, R.string.feedback_succeed);
						dialog.dismiss();
						finish();
					}

					@Override
					public void onFail(JSONObject message) {
						dialog.dismiss();
						String default_message = getString(R.string.operation_failed);
						Utils.showToast(FeedbackActivity.this, message.optString("message", default_message));
						
					}
					
				});
			}
		});
	}
}
