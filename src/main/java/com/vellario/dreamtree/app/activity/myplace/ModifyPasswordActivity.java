/*
 * Changes the signed-in user's password from the old one to a new one entered twice. All checks
 * run locally before the request, and the first failed check shows its toast and stops. Success
 * simply closes the screen. A failure shows the server's message, and when the response status is
 * above 1 it also opens SetPasswordActivity in place of this screen.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.SetPasswordActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

public class ModifyPasswordActivity extends StatisticsActivity {
	
	EditText original;
	EditText new_password;
	EditText new_password_again;
	Button modify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		Utils.setCustomViewWithBack(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		original = (EditText)findViewById(R.id.activity_modify_password_original);
		new_password = (EditText)findViewById(R.id.activity_modify_password_new);
		new_password_again = (EditText)findViewById(R.id.activity_modify_password_new_again);
		modify = (Button)findViewById(R.id.activity_modify_password_modify);
		
		modify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Network is checked before any field, so an offline device always gets the
				// no-network toast.
				if(!Utils.isNetworkConnected(ModifyPasswordActivity.this)){
					Utils.showToast(ModifyPasswordActivity.this, R.string.no_network);
					return;
				}
				
				// Any of the three fields being empty stops here with one shared message.
				if(TextUtils.isEmpty(original.getText())||TextUtils.isEmpty(new_password.getText())||TextUtils.isEmpty(new_password_again.getText())){
					Utils.showToast(ModifyPasswordActivity.this, R.string.empty_password);
					return;
				}
				
				// Old and new passwords must each be 6 to 20 characters long, untrimmed; for
				// example 20 passes and 21 fails.
				if(original.getText().toString().length() > 20){
					Utils.showToast(ModifyPasswordActivity.this, R.string.password_too_long);
					return;
				}
				if(original.getText().toString().length() < 6){
					Utils.showToast(ModifyPasswordActivity.this, R.string.password_too_short);
					return;
				}
				if(new_password.getText().toString().length() > 20){
					Utils.showToast(ModifyPasswordActivity.this, R.string.password_too_long);
					return;
				}
				if(new_password.getText().toString().length() < 6){
					Utils.showToast(ModifyPasswordActivity.this, R.string.password_too_short);
					return;
				}
				
				// The confirmation must match the new password exactly.
				if(!TextUtils.equals(new_password.getText(), new_password_again.getText())){
					Utils.showToast(ModifyPasswordActivity.this, R.string.password_not_match);
					return;
				}
				
				// A new password equal to the old one is rejected before any request is sent.
				if(TextUtils.equals(original.getText(), new_password.getText())){
					Utils.showToast(ModifyPasswordActivity.this, R.string.password_not_changed);
					return;
				}
				
				final ProgressDialog dialog = Utils.createProgressDialog(ModifyPasswordActivity.this);
				dialog.show();
				User.resetPassword(ModifyPasswordActivity.this, original.getText().toString() , new_password.getText().toString(), new RequestCompletedListener() {
					
					@Override
					public void onSucceed(JSONObject message) {
						dialog.dismiss();
						finish();
					}
					
					@Override
					public void onFail(JSONObject message) {
						dialog.dismiss();
						String default_msg = getString(R.string.operation_failed);
						String content = message.optString("message", default_msg);
						Utils.showToast(ModifyPasswordActivity.this,content);
						// The status defaults to 0 when absent, so only an explicit value of 2 or
						// more redirects to SetPasswordActivity.
						int status = message.optInt("status");
						
						if(status > 1){
							startActivity(new Intent(ModifyPasswordActivity.this,SetPasswordActivity.class));
							finish();
						}
					}
				});
			}
		});
		
		
	}
}
