/*
 * Shows the app version and offers an update check, a support call and logout from one screen. The
 * review and check-version buttons both start the same update check, and its result arrives later
 * through a listener that shows an update dialog or a toast. Logout first asks for confirmation.
 * It then clears local moments, unsubscribes push channels by role, closes the messaging session,
 * logs the user out and opens the login screen.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.MomentsDao;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.MessageChannel;

public class AboutUsActivity extends StatisticsActivity {
	ImageButton back;
	TextView version;
	Button review;
	Button check_version;
	Button log_out;
	TextView new_version;
	Button support;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		// find view
		back = (ImageButton) findViewById(R.id.activity_about_us_back);
		version = (TextView) findViewById(R.id.activity_about_us_version);
		review = (Button) findViewById(R.id.activity_about_us_review);
		check_version = (Button) findViewById(R.id.activity_about_us_check_version);
		log_out = (Button) findViewById(R.id.activity_about_us_log_out);
		new_version = (TextView) findViewById(R.id.activity_about_us_new_version);
		support = (Button) findViewById(R.id.activity_about_us_support);

		// set listener
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		review.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reviewOrUpdate();
			}
		});

		version.setText(getString(R.string.version) + " " + Utils.versionName(this));
		check_version.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reviewOrUpdate();
			}
		});

		log_out.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AboutUsActivity.this);
				builder.setCancelable(true);
				// The dialog is created before its buttons are wired so that both listeners can
				// capture it as a final variable and dismiss it; the inflated layout is attached
				// with setView just before show.
				final AlertDialog dialog = builder.create();
				View dialogview = getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);

				Button ok_Button = (Button) dialogview.findViewById(R.id.confirm_dialog_ok);
				ok_Button.setText(R.string.ok);
				ok_Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before logOut finishes this activity.
						dialog.dismiss();
						logOut();
					}
				});

				TextView title = (TextView) dialogview.findViewById(R.id.confirm_dialog_message);
				title.setText(R.string.quit_confirm);

				Button cancel_Button = (Button) dialogview.findViewById(R.id.confirm_dialog_cancel);
				cancel_Button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setView(dialogview);
				dialog.show();
			}
		});

		support.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "tel:5550100000";
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});
	}

	private void reviewOrUpdate() {
		// Starts an update check now. The listener registered below maps each status code to an
		// update dialog or a toast, and any status other than 0 to 3 is ignored.
		UmengUpdateAgent.forceUpdate(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(AboutUsActivity.this, updateInfo);
					break;
				case 1: // has no update
					Utils.showToast(AboutUsActivity.this, R.string.update_no);
					break;
				case 2: // none wifi
					Utils.showToast(AboutUsActivity.this, R.string.update_no_wifi);
					break;
				case 3: // time out
					Utils.showToast(AboutUsActivity.this, R.string.update_fail);
					break;
				}
			}
		});
	}

	private void logOut() {
		// Local moments are cleared and channels unsubscribed while the role checks in unsubscribe
		// still run before User.logOut; the messaging session is looked up by the stored self id
		// and closed before logout as well.
		MomentsDao dao = new MomentsDao(this);
		dao.clearTable();
		unsubscribe();
		Session s =  SessionManager.getInstance(LocalStorage.selfId(this));
		s.close();
		User.logOut(this);
		startActivity(new Intent(this, LoginActivity.class));
		// RESULT_OK is set after the login screen has been started, and then this screen closes.
		setResult(RESULT_OK);
		finish();
	}

	// 注销时退掉订阅的Channel
	private void unsubscribe() {
		MessageChannel c = new MessageChannel(this);
		// Headmasters and doctors drop chats, school news, internal school news and menus.
		// Teachers drop those plus homework and class news. Parents drop the teacher set except
		// internal school news. A user with none of these roles only loses moments.
		if (User.isHeadmaster(this) || User.isDoctor(this)) {
			c.unsubscribeChats();
			c.unsubscribeSchoolNews();
			c.unsubscribeSchoolNewsInternal();
			c.unsubscribeMenus();
		} else if (User.isTeacher(this)) {
			c.unsubscribeChats();
			c.unsubscribeHomework();
			c.unsubscribeClassNews();
			c.unsubscribeSchoolNews();
			c.unsubscribeSchoolNewsInternal();
			c.unsubscribeMenus();
		} else if (User.isParent(this)) {
			c.unsubscribeChats();
			c.unsubscribeHomework();
			c.unsubscribeClassNews();
			c.unsubscribeSchoolNews();
			c.unsubscribeMenus();
		}
		// The moments channel is dropped for every user, whatever the role.
		c.unsubscribeMoments();
	}

}
