/*
 * Runs the same edit-and-return flow for one text value. The field is filled from
 * EXTRA_ORIGINAL_CONTENT, and Done sends the entered text back in the "content" extra with
 * RESULT_OK when it holds non-whitespace characters. Back closes with no result set, so the caller
 * gets the default result. The screen stores nothing itself.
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

public class SetChildNameActivity extends StatisticsActivity{
    /**
     * Key a caller uses to pass the current value for prefilling; the reply uses the separate
     * "content" key.
     */
    public static final String EXTRA_ORIGINAL_CONTENT = "original_content";
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_child_name);
        content = (EditText)findViewById(R.id.activity_set_child_name_content);
        Utils.setCustomViewWithTextAndBackListener(this, getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches by id because the one listener is wired to both the back and Done
                // items.
                switch (view.getId()) {
                    case R.id.action_bar_back:
                        finish();
                        // Any exception here, such as a null focus view, is dropped so the screen
                        // still closes.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }catch (Exception ignore){}
                        break;
                    case R.id.action_bar_simple_text_menu_item:
                        // Whitespace-only input is rejected with a toast, and the screen stays
                        // open.
                        if (TextUtils.getTrimmedLength(content.getText()) > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("content", content.getText().toString());
                            // The result is set before finish() so the caller receives it.
                            setResult(RESULT_OK, intent);
                            finish();

                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }catch (Exception ignore){}
                        } else {
                            Utils.showToast(SetChildNameActivity.this, R.string.not_empty);
                        }
                        break;
                }
            }
        });

        content.setText(getIntent().getStringExtra(EXTRA_ORIGINAL_CONTENT));
        // Places the cursor after the existing text.
        content.setSelection(content.getText().length());
    }
}
