/*
 * Lets the user edit one free-text value and returns it to the calling screen without storing it
 * anywhere. The field is prefilled from the "original_content" extra. The action bar's Done item
 * sends the text back as the "content" extra with RESULT_OK, but only when the text has
 * non-whitespace characters. The back item finishes without setting a result.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;

public class SetChildHobbyActivity extends StatisticsActivity{
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_child_hobby);
        content = (EditText)findViewById(R.id.activity_set_child_hobby_content);
        // One listener serves both action bar items and tells them apart by view id.
        Utils.setCustomViewWithTextAndBackListener(this, getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.action_bar_back:
                        finish();
                        // getCurrentFocus() can return null when nothing has focus; the catch
                        // keeps that from crashing the close, and the keyboard is then left as it
                        // is.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }catch (Exception ignore){}
                        break;
                    case R.id.action_bar_simple_text_menu_item:
                        // Trimmed length ignores spaces, so input of only spaces counts as empty
                        // and shows a toast instead of returning.
                        if (TextUtils.getTrimmedLength(content.getText()) > 0) {
                            Intent intent = new Intent();
                            // The untrimmed text is returned, so leading and trailing spaces are
                            // kept.
                            intent.putExtra("content", content.getText().toString());
                            setResult(RESULT_OK, intent);
                            finish();
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }catch (Exception ignore){}
                        } else {
                            Utils.showToast(SetChildHobbyActivity.this, R.string.not_empty);
                        }
                        break;
                }
            }
        });

        // The caret moves to the end of the prefilled text so typing adds to it.
        content.setText(getIntent().getStringExtra("original_content"));
        content.setSelection(content.getText().length());
    }
}
