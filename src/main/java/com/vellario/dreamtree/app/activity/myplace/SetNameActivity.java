/*
 * Edits the user's profile name. The text is capped at 10 characters and written to LocalStorage
 * on save. It is then sent to the server through User.updateProfile, with a progress dialog shown
 * until the reply. Success closes the screen; failure shows the server's message or a generic one
 * and keeps the screen open. The local copy is written before the request, so it stays changed
 * even when the server update fails.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.Profile;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

public class SetNameActivity extends StatisticsActivity{
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_field);

        // The click handler reads content only when pressed, after onCreate has assigned it below.
        Utils.setCustomViewWithTextAndBack(this, getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.getTrimmedLength(content.getText()) > 0) {
                    // Makes two LocalStorage writes: one through the overload that takes only the
                    // name, and one keyed by the current user id.
                    LocalStorage.setName(SetNameActivity.this, content.getText().toString());
                    LocalStorage.setName(SetNameActivity.this,
                            LocalStorage.userId(SetNameActivity.this),
                            content.getText().toString());

                    // Runs only after the local writes, with the same text.
                    save();
                } else {
                    Utils.showToast(SetNameActivity.this, R.string.profile_name_required);
                }
            }
        });

        content = (EditText)findViewById(R.id.activity_set_field_content);

        // LengthFilter(10) stops input past 10 characters. This includes text set from the intent
        // extra below, so a longer original value is cut to its first 10.
        InputFilter[] filters = {new InputFilter.LengthFilter(10)};
        content.setFilters(filters);

        content.setText(getIntent().getStringExtra("original_content"));
        content.setSelection(content.getText().length());
    }

    private void save() {
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();

        // Only the name is set on a fresh Profile, so the request carries just that field.
        Profile profile = new Profile();
        profile.setName(content.getText().toString());

        User.updateProfile(SetNameActivity.this, profile, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onFail(JSONObject response) {
                dialog.dismiss();
                // optString falls back to the generic text when the reply has no "message".
                Utils.showToast(SetNameActivity.this, response.optString("message", getString(R.string.failed_to_update_profile)));
            }
        });
    }
}
