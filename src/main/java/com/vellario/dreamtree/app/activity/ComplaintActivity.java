/*
 * Collects a complaint about a message identified by the required "message_type" and "message_id"
 * extras. The user ticks reasons from R.array.complains, and ticking the last reason reveals a
 * free-text field. On Send, the checked labels joined by ", " become the complaint type and the
 * field's text becomes the detail, and both go to User.complain. Success shows a toast and
 * finishes. Failure shows the server's "message", or a generic text when that is missing.
 */
package com.vellario.dreamtree.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ComplaintActivity extends StatisticsActivity {

    ListView listView;
    EditText custom_reason;
    boolean visible_ = false;
    int messageType_ = -1;
    int messageId_ = 0;

    List<String> list = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sending requires at least one checked reason, but the free-text field alone does not
        // count.
        Utils.setCustomViewWithTextAndBack(this, getString(R.string.send), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView.getCheckedItemCount() <= 0) {
                    Utils.showToast(ComplaintActivity.this, R.string.prompt_empty_complaint_reason);
                } else {
                    final Complaint complaint = new Complaint.Builder()
                            .type(getSelectedTypes())
                            .detail(custom_reason.getText().toString())
                            .messageType(messageType_)
                            .messageId(messageId_)
                            .build();
                    User.complain(ComplaintActivity.this, complaint, new RequestCompletedListener() {
                        @Override
                        public void onSucceed(JSONObject responseJson) {
                            Utils.showToast(ComplaintActivity.this, R.string.complain_success);
                            finish();
                        }

                        @Override
                        public void onFail(JSONObject errorJson) {
                            Utils.showToast(ComplaintActivity.this, errorJson.optString("message", getString(R.string.operation_failed)));
                        }
                    });

                }
            }
        });


        Intent intent = getIntent();
        // Both extras must be present, so the fallback defaults -1 and 0 are never used.
        if (intent == null || !intent.hasExtra("message_type") || !intent.hasExtra("message_id")) {
            throw new IllegalArgumentException("Complain message type, message id is required.");
        } else {
            messageType_ = intent.getIntExtra("message_type", -1);
            messageId_ = intent.getIntExtra("message_id", 0);
        }

        listView = (ListView) findViewById(R.id.activity_complain_choices);
        custom_reason = (EditText) findViewById(R.id.activity_complain_custom_reason);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        // A fixed-size list backed by the resource array. getSelectedTypes relies on its indices
        // matching the list view positions.
        list = Arrays.asList(getResources().getStringArray(R.array.complains));

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, list);
        listView.setAdapter(adapter);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The last choice toggles the free-text reason field
                if (position == adapter.getCount()-1) {
                    // Each click on the last row also toggles that row's checked state, and both
                    // start off. So the field is shown exactly when the last reason is checked.
                    visible_ = !visible_;
                    custom_reason.setVisibility(visible_ ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Builds the type string from the checked positions in list order. For example, with positions
     * 0 and 2 checked, the labels at those indices come out as "label0, label2".
     */
    private String getSelectedTypes() {
        SparseBooleanArray selectedPositions = listView.getCheckedItemPositions();
        StringBuilder builder = new StringBuilder("");
        String seperator = "";
        final int count = listView.getCount();
        for (int i=0; i<count; ++i) {
            // SparseBooleanArray.get returns false for positions that were never touched, so
            // unvisited rows count as unchecked.
            if (selectedPositions.get(i)) {
                builder.append(seperator).append(list.get(i));
                seperator = ", ";
            }
        }

        return builder.toString();
    }
}
