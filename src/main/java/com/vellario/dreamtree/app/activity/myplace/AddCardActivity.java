/*
 * Registers a card number for the student whose id comes in the launching intent. The typed number
 * is validated and sent to the server, and on success the returned card id is saved through the
 * card content provider before the activity finishes with RESULT_OK. Leaving with any non-blank
 * text asks for confirmation first.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.provider.CardProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

public class AddCardActivity extends StatisticsActivity {
	EditText card_no;
	int studentId_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_card);

		Intent intent = getIntent();
		// A missing student_id extra fails at launch, so the 0 default on the next read is never
		// used.
		if (intent == null || !intent.hasExtra("student_id")) {
			throw new IllegalArgumentException("Student id is required in intent.");
		}

		studentId_ = intent.getIntExtra("student_id", 0);
		Utils.setCustomViewWithTextAndBackListener(this, getString(R.string.add), new OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.action_bar_back:
					// Blank or whitespace-only input counts as empty, so the activity closes
					// without asking.
					if (TextUtils.getTrimmedLength(card_no.getText().toString()) > 0) {
						Utils.showBackDialog(AddCardActivity.this);
					} else {
						finish();
					}
					break;
				case R.id.action_bar_simple_text_menu_item:
					save();
					break;
				}
			}
		});

		card_no = (EditText) findViewById(R.id.activity_add_card_no);
	}

	@Override
	public void onBackPressed() {
		if (TextUtils.getTrimmedLength(card_no.getText().toString()) > 0) {
			Utils.showBackDialog(this);
		} else {
			finish();
		}
	}

	/**
	 * Checks run in order: trimmed length, then network, and only then the progress dialog and
	 * request. For example, " 123456789012 " trims to 12 characters and passes, and the trimmed
	 * value is what gets sent and stored.
	 */
	private void save() {
		// A card number must have exactly 12 characters
		if (TextUtils.getTrimmedLength(card_no.getText().toString()) != 12) {
			Utils.showToast(this, R.string.card_no_required);
		} else if (!Utils.isNetworkConnected(this)) {
			Utils.showToast(this, R.string.no_network);
		} else {
			final ProgressDialog dialog = Utils.createProgressDialog(this);
			dialog.show();
			User.addCard(this, studentId_, card_no.getText().toString().trim(), new RequestCompletedListener() {
				@Override
				public void onSucceed(JSONObject json) {
					dialog.dismiss();
					// optInt returns 0 when the response's data field is absent or not a number.
					store(json.optInt("data"));
				}

				@Override
				public void onFail(JSONObject json) {
					dialog.dismiss();
					// The server's message is shown when present; otherwise the generic failure
					// text is shown.
					Utils.showToast(AddCardActivity.this,
							json.optString("message", getString(R.string.operation_failed)));
				}
			});
		}
	}

	/**
	 * The row combines the server's card id with the trimmed number and the student id, then
	 * RESULT_OK reports success to the caller.
	 */
	private void store(int cardId) {
		ContentValues values = new ContentValues();
		values.put("card_id", cardId);
		values.put("no", card_no.getText().toString().trim());
		values.put("student_id", studentId_);
		getContentResolver().insert(CardProvider.CONTENT_URI, values);

		setResult(RESULT_OK);
		finish();
	}
}
