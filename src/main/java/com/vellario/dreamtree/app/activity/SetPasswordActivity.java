/*
 * Lets the user set a new account password by proving ownership of a phone number with an SMS
 * code. The send button requests a code from User and then stays locked through a one-minute
 * countdown shown in resend_. The confirm button checks each field in a fixed order, stops at the
 * first problem with a toast, and then sends phone, code and password to User.setPassword behind a
 * progress dialog. Both buttons run checkPhoneNumber first. On success the screen returns
 * RESULT_OK to its caller and closes.
 */
package com.vellario.dreamtree.app.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.Password;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

/**
 * Sets a forgotten or never-set password with a verification code sent by SMS.
 */
public class SetPasswordActivity extends StatisticsActivity {

    EditText phoneNumber_;
    EditText code_;
    EditText password_;
    EditText passwordAgain_;
    /**
     * Disabled from the tap until the request fails or the countdown ends, so only one code
     * request can be in flight or cooling down at a time.
     */
    Button sendSms_;
    TextView resend_;
    Button confirm_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        setTitle(R.string.title_activity_set_password);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneNumber_ = (EditText) findViewById(R.id.activity_set_password_phone_number);
        code_ = (EditText) findViewById(R.id.activity_set_password_verification_code);
        password_ = (EditText) findViewById(R.id.activity_set_password_password);
        passwordAgain_ = (EditText) findViewById(R.id.activity_set_password_password_again);
        sendSms_ = (Button) findViewById(R.id.activity_set_password_send_sms);
        resend_ = (TextView) findViewById(R.id.activity_set_password_resend);
        confirm_ = (Button) findViewById(R.id.activity_set_password_confirm);

        // Known when the user is logged in (from ModifyPasswordActivity).
        phoneNumber_.setText(Utils.getSharedPreferences(this).getString(LocalStorage.PHONE_NUMBER, ""));

        sendSms_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent and the button stays enabled when the number or network check
                // fails.
                if (!checkPhoneNumber()) return;
                sendSms_.setEnabled(false);
                User.fetchVerificationCode(SetPasswordActivity.this, phoneNumber_.getText().toString(), new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject result) {
                        // A new code can be asked for after a minute.
                        new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Shows whole seconds left, rounded down, for example 59400 ms
                                // left shows 59.
                                resend_.setText(getString(R.string.resend_remaining_time, millisUntilFinished / 1000));
                            }

                            @Override
                            public void onFinish() {
                                resend_.setText("");
                                // After the first countdown the button label changes to the
                                // re-send text and the button becomes usable again.
                                sendSms_.setText(R.string.re_verification);
                                sendSms_.setEnabled(true);
                            }
                        }.start();
                    }

                    @Override
                    public void onFail(JSONObject result) {
                        // Re-enabled at once on failure, since no countdown was started.
                        sendSms_.setEnabled(true);
                        Utils.showToast(SetPasswordActivity.this, result.optString("message", getString(R.string.operation_failed)));
                    }
                });
            }
        });

        confirm_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is checked again here because it can be edited after the code
                // was sent.
                if (!checkPhoneNumber()) return;
                String code = code_.getText().toString();
                // The empty check must come before isDigitsOnly, which also accepts an empty
                // string.
                if (TextUtils.isEmpty(code)) {
                    Utils.showToast(SetPasswordActivity.this, R.string.prompt_empty_verification_code);
                    return;
                }
                // The layout limits the code to 6 characters, so it fits an int.
                if (!TextUtils.isDigitsOnly(code)) {
                    Utils.showToast(SetPasswordActivity.this, R.string.prompt_illegal_code);
                    return;
                }
                // Codes of 4 or more digits pass, so "1234" is accepted and "123" is rejected.
                if (code.length() < 4) {
                    Utils.showToast(SetPasswordActivity.this, R.string.verification_too_short);
                    return;
                }
                String password = password_.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Utils.showToast(SetPasswordActivity.this, R.string.empty_password);
                    return;
                }
                if (password.length() < Password.MIN_LENGTH) {
                    Utils.showToast(SetPasswordActivity.this, R.string.password_too_short);
                    return;
                }
                if (password.length() > Password.MAX_LENGTH) {
                    Utils.showToast(SetPasswordActivity.this, R.string.password_too_long);
                    return;
                }
                // TextUtils.equals compares the characters, so the Editable from the second field
                // can be compared with the String directly.
                if (!TextUtils.equals(password, passwordAgain_.getText())) {
                    Utils.showToast(SetPasswordActivity.this, R.string.password_not_match);
                    return;
                }

                final ProgressDialog dialog = Utils.createProgressDialog(SetPasswordActivity.this);
                dialog.show();
                // The code goes to the server as a number, so leading zeros are dropped: "0123" is
                // sent as 123.
                User.setPassword(SetPasswordActivity.this, phoneNumber_.getText().toString(), Integer.parseInt(code), password, new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject result) {
                        dialog.dismiss();
                        Utils.showToast(SetPasswordActivity.this, R.string.set_password_succeed);
                        // RESULT_OK tells the screen that started this one that the password was
                        // changed.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFail(JSONObject result) {
                        dialog.dismiss();
                        // Uses the server's "message" when it has one, otherwise a generic failure
                        // text.
                        Utils.showToast(SetPasswordActivity.this, result.optString("message", getString(R.string.operation_failed)));
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the device is online and the field holds a valid phone number; on the
     * first failed check it shows one toast and returns false. The network check comes first, so
     * when offline that is the only message the user sees.
     */
    private boolean checkPhoneNumber() {
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return false;
        }
        String phoneNumber = phoneNumber_.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Utils.showToast(this, R.string.prompt_empty_phone_number);
            return false;
        }
        if (!Utils.isPhoneNumber(phoneNumber)) {
            Utils.showToast(this, R.string.illegal_phone_number);
            return false;
        }
        return true;
    }
}
