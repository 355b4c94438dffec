/*
 * Edits the profile "roar" text in its own layout, reusing the same field id as the name editor.
 * For parent users the title and the empty-input toast switch to the x_tree strings; other users
 * see the roar strings. Save writes the value to LocalStorage, then posts a Profile carrying only
 * roar through User.updateProfile. It closes on success and shows the server message, or a
 * fallback, on failure.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.os.Bundle;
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

public class SetRoarActivity extends StatisticsActivity{
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_roar);

        // Checked only at creation; the click handler repeats the same check to pick the toast.
        if (User.isParent(this)) {
            setTitle(R.string.x_tree);
        }

        // Assigned before the listener is registered, although the listener reads it only on
        // click.
        content = (EditText)findViewById(R.id.activity_set_field_content);

        Utils.setCustomViewWithTextAndBack(this, getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.getTrimmedLength(content.getText()) > 0) {
                    // The local value is stored before the request, so it remains even if the
                    // update then fails.
                    LocalStorage.setRoar(SetRoarActivity.this, content.getText().toString());
                    save();
                } else {
                    if (User.isParent(SetRoarActivity.this)) {
                        Utils.showToast(SetRoarActivity.this, R.string.profile_x_tree_required);
                    } else {
                        Utils.showToast(SetRoarActivity.this, R.string.profile_roar_required);
                    }

                }
            }
        });

        // No input filter is set on this field, so text of any length entered is sent.
        content.setText(getIntent().getStringExtra("original_content"));
        content.setSelection(content.getText().length());
    }

    private void save() {
        // The dialog stays shown until one of the two callbacks dismisses it.
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();

        Profile profile = new Profile();
        profile.setRoar(content.getText().toString());

        User.updateProfile(SetRoarActivity.this, profile, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onFail(JSONObject response) {
                dialog.dismiss();
                // Failure leaves the screen open with the typed text, so the user can try again.
                Utils.showToast(SetRoarActivity.this, response.optString("message", getString(R.string.failed_to_update_profile)));
            }
        });
    }
}
