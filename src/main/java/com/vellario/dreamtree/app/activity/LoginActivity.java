/*
 * Signs a user in with a phone number and password and, on success, copies the returned account
 * data into LocalStorage before opening MainActivity. Input is checked locally first: network,
 * empty fields, then phone format. Only after that is User.logIn called. While the request runs,
 * the login button is disabled and a progress dialog is shown. Each callback path dismisses that
 * dialog; in the disabled-account case this happens only when OK is pressed. Non-headmaster,
 * non-doctor accounts with no bound classes are stopped with a notice. The forgot-password link
 * opens SetPasswordActivity with request code 2, and a successful result clears the password
 * field.
 */
package com.vellario.dreamtree.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.ResponseCode;
import com.vellario.dreamtree.app.Role;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.ChildProfile;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends StatisticsActivity {

	public static final String TAG = "LoginActivity";
	public static final int REQUEST_LOGIN = 1;
	
	/**
	 * Views bound in onCreate; logIn_ stays disabled during a request and is re-enabled only on
	 * paths that keep this screen open.
	 */
	EditText phoneNumber_;
	EditText password;
	Button logIn_;
	TextView passwordForgot_;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);       

		setContentView(R.layout.activity_login);
		Utils.setCustomView(this);
		
		phoneNumber_ = (EditText)findViewById(R.id.activity_login_phone_number);
		password = (EditText)findViewById(R.id.activity_login_password);
		logIn_ = (Button)findViewById(R.id.activity_login_log_in);
		passwordForgot_ = (TextView)findViewById(R.id.activity_login_password_forgot);

		logIn_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Checked before anything else, so an offline tap shows a toast and changes no
				// state.
				if(!Utils.isNetworkConnected(LoginActivity.this)) {
            		Utils.showToast(LoginActivity.this, R.string.no_network);
            		return;
            	}
                
                if (TextUtils.isEmpty(phoneNumber_.getText()) ||
                        TextUtils.isEmpty(password.getText())) {
                	Utils.showToast(LoginActivity.this, R.string.phone_number_and_password_required);
                    return;
                }

                final String phoneNumber = phoneNumber_.getText().toString();
                
                // Format is checked only after both fields are known to be non-empty.
                if(!Utils.isPhoneNumber(phoneNumber)) {
                	Utils.showToast(LoginActivity.this, R.string.illegal_phone_number);
                	return;
                }
                
                Utils.hideKeyboard(password);
                // Disabling the button blocks a second submission while the first request is
                // pending; the dialog is final because both callbacks dismiss it.
                logIn_.setEnabled(false);
	            final ProgressDialog progressBar = Utils.createProgressDialog(LoginActivity.this);
	
	            progressBar.show();
                
				User.logIn(LoginActivity.this, phoneNumber, password.getText().toString(), new RequestCompletedListener() {
					
					@Override
					public void onSucceed(JSONObject jsonObject) {
						// Every field is read from the nested data object; optInt yields 0 and
						// optString an empty string for a missing key.
						JSONObject data = jsonObject.optJSONObject("data");
						JSONArray classes;
						int classId, schoolId, l;
						String className, schoolName;

						final int userId = data.optInt("user_id");
						final int role = data.optInt("role");

						LocalStorage.setPhoneNumber(LoginActivity.this, phoneNumber);
						LocalStorage.setUserId(LoginActivity.this, data.optInt("user_id"));
						
						// Child data is handled only for parents: a non-empty child_profiles array
						// sets the has-child flag and merges the profiles with addIfNotExist,
						// while a missing or empty one clears the flag.
						if(role == Role.PARENT) {
							JSONArray childProfiles = data.optJSONArray("child_profiles");

							if(childProfiles != null && childProfiles.length() > 0) {
				            	LocalStorage.setHasChild(LoginActivity.this, true);
				            	ChildProfile.addIfNotExist(LoginActivity.this, childProfiles);
				            } else {
				            	LocalStorage.setHasChild(LoginActivity.this, false);
				            }
						}
						classes = data.optJSONArray("bound_classes");

						// Roles other than headmaster and doctor need at least one bound class.
						// With zero, the account counts as not activated: a non-cancelable dialog
						// explains this, and its OK re-enables the button. By then only the phone
						// number, the user id and a parent's child data have been stored.
						if(role != Role.HEADMASTER && role != Role.DOCTOR && classes.length() == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			                final AlertDialog dialog = builder.create();
			                dialog.setCancelable(false);
			                
			                LayoutInflater inflater = getLayoutInflater();
			                View content = inflater.inflate(R.layout.alert_dialog, null, false);
			              					        
			                Button ok = (Button)content.findViewById(R.id.confirm_dialog_ok);
			                ok.setOnClickListener(new View.OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
			                        dialog.dismiss();
			                        logIn_.setEnabled(true);
			                    }
			                });
			
			                TextView message = (TextView)content.findViewById(R.id.confirm_dialog_message);
			                message.setText(R.string.not_activated);
			
			                dialog.setView(content);
			                dialog.show();
			                
			                progressBar.dismiss();
			                
			                return;
						}
						
						
						// Each bound class is recorded twice: setClasses with its id, and
						// storeClasses with its name and school plus the user's single role.
						l = classes.length();
						for(int i = 0; i < l; i++) {
							JSONObject classData = classes.optJSONObject(i);
							classId = classData.optInt("class_id");
							className = classData.optString("class_name");
							schoolId = classData.optInt("school_id");
							schoolName = classData.optString("school_name");
							
							
							LocalStorage.setClasses(LoginActivity.this, classId);
							LocalStorage.storeClasses(LoginActivity.this, classId, className, role, schoolId, schoolName);
						}
						
                        LocalStorage.setName(LoginActivity.this, data.optString("name"));
						LocalStorage.setRoar(LoginActivity.this, data.optString("roar"));

                        String avatarUrl = data.optString("avatar");

                        // optString returns an empty string for a missing key, so an avatar is
                        // stored only when the server sent a non-empty one.
                        if(!TextUtils.isEmpty(avatarUrl)) {
                            LocalStorage.setAvatar(LoginActivity.this, userId, avatarUrl);
                        }

                        LocalStorage.setRole(LoginActivity.this, role);
						// The token is both persisted and placed in the static field that the rest
						// of the app reads during this process.
						LocalStorage.setAccessToken(LoginActivity.this, data.optString("access_token"));
						LocalStorage.accessToken = data.optString("access_token");
						
						LocalStorage.setSchoolId(LoginActivity.this, data.optInt("school_id", 0));
						
						// MainActivity is started first, then RESULT_OK is set for any caller that
						// launched login for a result, and only then does this screen finish.
						LoginActivity.this.startActivity(new Intent(LoginActivity.this, MainActivity.class));
						LocalStorage.setSplashShown(LoginActivity.this, true);
						
						LoginActivity.this.setResult(RESULT_OK);
						progressBar.dismiss();
						LoginActivity.this.finish();
					}
					
					@Override
					public void onFail(JSONObject jsonObject) {
						// The status code picks between the disabled-account dialog and a plain
						// toast.
						int errorStatus = jsonObject.optInt("status");
						String message;
						
						// status 20: account disabled
						if(errorStatus == ResponseCode.ACCOUNT_DISABLED) {
			                // For a disabled account the button stays disabled; OK closes both
			                // dialogs and finishes the activity instead of allowing a retry.
			                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			                final AlertDialog dialog = builder.create();
			                dialog.setCancelable(false);
			                
			                LayoutInflater inflater = getLayoutInflater();
			                View content = inflater.inflate(R.layout.alert_dialog, null, false);
			              					        
			                Button ok = (Button)content.findViewById(R.id.confirm_dialog_ok);
			                ok.setOnClickListener(new View.OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
			                        dialog.dismiss();
			                        progressBar.dismiss();
			                        LoginActivity.this.finish();
			                    }
			                });
			
			                TextView messageView = (TextView)content.findViewById(R.id.confirm_dialog_message);
			                messageView.setText(R.string.account_disabled);
			
			                dialog.setView(content);
			                dialog.show();
						} else {
							// The server's message is shown when present; otherwise the localized
							// default is used. The button is then re-enabled for another try.
							String defaultMessage = getString(R.string.failed_to_log_in);
							message = jsonObject.optString("message", defaultMessage);
		                    
		                    Utils.showToast(LoginActivity.this, message);
		                    
		                    logIn_.setEnabled(true);  
		                    progressBar.dismiss();
						}
						
					}
				});
            }
        });
		
		passwordForgot_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The literal request code 2 must match the check in onActivityResult.
            	LoginActivity.this.startActivityForResult(new Intent(LoginActivity.this, SetPasswordActivity.class), 2);
            }
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful reset the old password is cleared, so the new one has to be typed.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			password.setText("");
		}
	}
}
