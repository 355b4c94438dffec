/*
 * Lists a user's absence requests fetched from the server and lets the user add or delete them.
 * onCreate loads the list through User.getAbsenceList, and setUp turns each JSON entry into an Off
 * appended to offs_, the list handed to the adapter. Deletion can start from a swipe menu or from
 * a long-press context menu. Both paths store the row in selectedOff_, refuse approved absences,
 * call User.deleteAbsence and drop the row on success. The header button opens AskOffActivity, and
 * onActivityResult puts the absence it returns at the top of the list.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.adapter.ChildrenAbsenceAdapter;
import com.vellario.dreamtree.app.model.Off;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenu;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenuCreator;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenuItem;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Absence management activity
 */
public class AbsenceListActivity extends Activity {

    /**
     * Request code for AskOffActivity, checked in onActivityResult to recognise its result.
     */
    public static final int INTENT_ASK_OFF = 100;

    private SwipeMenuListView listView;


    /**
     * Backs the adapter; every change to it is followed by notifyDataSetChanged so the rows
     * redraw.
     */
    private ArrayList<Off> offs_;
    ChildrenAbsenceAdapter adapter_;
    /**
     * Row picked by the last swipe or context-menu action; the delete success callbacks read it
     * again to know which row to remove.
     */
    private Off selectedOff_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absence_list);
        // Created before the adapter so the adapter is given a list, not null.
        offs_ = new ArrayList<>();
        Utils.setCustomViewWithImageAndBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No stored child ids means there is no child to ask leave for, so the form is not
                // opened.
                if(LocalStorage.childIds(AbsenceListActivity.this) == null){
                    Utils.showToast(AbsenceListActivity.this, R.string.child_required);
                    return;
                }
                Intent intent = new Intent(AbsenceListActivity.this, AskOffActivity.class);
                // Opened for a result so a new absence can be added without reloading the list.
                startActivityForResult(intent, INTENT_ASK_OFF);
            }
        });
        listView = (SwipeMenuListView) findViewById(R.id.activity_absence_list_view);
        // Shown by the list view whenever offs_ is empty, including when loading failed or was
        // skipped.
        listView.setEmptyView(Utils.createEmptyView(this, listView, getString(R.string.no_absence)));
        adapter_ = new ChildrenAbsenceAdapter(this, R.layout.children_absence_item, offs_);
        listView.setAdapter(adapter_);
        // Long press opens the delete context menu, a second path to the same deletion as the
        // swipe menu.
        registerForContextMenu(listView);
        // Without a network the list is never requested and stays empty until the activity is
        // created again.
        if (Utils.isNetworkConnected(this)) {
            getAbsenceList();
        } else {
            Utils.showToast(this, R.string.no_network);
        }

        // Each row's swipe menu holds one red delete button, so that button is at index 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(Utils.dp2px(AbsenceListActivity.this, 90));
                // set icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // Opaque white in ARGB form.
                deleteItem.setTitleColor(0xFFFFFFFF);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    // The delete button, the only item created above.
                    case 0:
                        // delete
                        selectedOff_ = adapter_.getItem(position);
                        // approved absences cannot be deleted
                        if(selectedOff_.getState() == Off.STATE_APPROVED){
                            Utils.showToast(AbsenceListActivity.this, R.string.cannot_delete_approved_off);
                            return true;
                        }
                        // Blocks the screen until the server answers; both callbacks dismiss it.
                        final ProgressDialog dialog = Utils.createProgressDialog(AbsenceListActivity.this);
                        dialog.show();
                        User.deleteAbsence(AbsenceListActivity.this, selectedOff_, new RequestCompletedListener() {
                            @Override
                            public void onSucceed(JSONObject result) {
                                dialog.dismiss();
                                // Removes the deleted row locally instead of fetching the list
                                // again.
                                offs_.remove(selectedOff_);
                                adapter_.notifyDataSetChanged();
                            }

                            @Override
                            public void onFail(JSONObject result) {
                                dialog.dismiss();
                                // Uses the server's message when the response has one, else a
                                // generic failure text.
                                Utils.showToast(AbsenceListActivity.this, result.optString("message", getString(R.string.operation_failed)));
                            }
                        });
                        break;
                }
                // Reached after a delete request is sent; the refused approved case above returns
                // true instead.
                return false;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.delete, menu);
        // The list view is registered for the context menu, so menuInfo carries the pressed row's
        // position; the row is kept for onContextItemSelected.
        selectedOff_ = adapter_.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same check and request as the swipe path, for the row saved in onCreateContextMenu.
            case R.id.action_delete:
                // approved absences cannot be deleted
                if(selectedOff_.getState() == Off.STATE_APPROVED){
                    Utils.showToast(AbsenceListActivity.this, R.string.cannot_delete_approved_off);
                    // The break still reaches the return true below, so the item counts as handled
                    // even when refused.
                    break;
                }
                final ProgressDialog dialog = Utils.createProgressDialog(this);
                dialog.show();
                User.deleteAbsence(this, selectedOff_, new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject result) {
                        dialog.dismiss();
                        offs_.remove(selectedOff_);
                        adapter_.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(JSONObject result) {
                        dialog.dismiss();
                        Utils.showToast(AbsenceListActivity.this, result.optString("message", getString(R.string.operation_failed)));
                    }
                });
                break;
            default:
                // Items other than delete get the default handling.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Get absence list
     */
    private void getAbsenceList() {
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.getAbsenceList(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                // Rows are filled in before the dialog closes, so the list is ready when the
                // dialog disappears.
                setUp(result);
                dialog.dismiss();
            }

            @Override
            public void onFail(JSONObject result) {
                dialog.dismiss();
                Utils.showToast(AbsenceListActivity.this, result.optString("message", getString(R.string.failed_to_get_absence)));
            }
        });
    }

    /**
     * Set up the list view by absence list data
     *
     * @param json response result of get absence list request
     */
    private void setUp(JSONObject json) {
        // A response without a "data" array gives null here, and no rows.
        JSONArray dataArray = json.optJSONArray("data");
        // Missing fields fall back to optString and optInt defaults, empty text and 0; only
        // getJSONObject can throw, when an entry is not an object, which ends parsing at that
        // entry and hands the error to Utils.error.
        try {
            int len = dataArray == null ? 0 : dataArray.length();
            for (int i = 0; i < len; ++i) {
                JSONObject data = dataArray.getJSONObject(i);
                Off off = new Off();
                off.setName(data.optString("name"));
                off.setStartTime(data.optInt("start_time"));
                off.setEndTime(data.optInt("end_time"));
                off.setState(data.optInt("state"));
                String absenceType = data.optString("absence_type");
                // absence_type business or illness picks the matching Off constant, and any other
                // value leaves the type as a new Off has it; for example an entry with
                // absence_type illness and state 0 becomes an Off of type ILLNESS with state 0.
                if ("business".equals(absenceType)) {
                    off.setType(Off.BUSINESS);
                } else if ("illness".equals(absenceType)) {
                    off.setType(Off.ILLNESS);
                }
                off.setStudentId(data.optInt("student_id"));
                off.setAbsenceId(data.optInt("absence_id"));
                // Entries are appended in server order after anything already in offs_.
                offs_.add(off);
            }
            adapter_.notifyDataSetChanged();
        } catch (JSONException e) {
            Utils.error(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result is ignored.
        if (requestCode == INTENT_ASK_OFF && resultCode == Activity.RESULT_OK) {
            // AskOffActivity returns the new absence as a JSON string under the extra off, which
            // Gson maps back onto Off's fields.
            String json = data.getStringExtra("off");
            Off off = new Gson().fromJson(json, Off.class);
            // Index 0 puts the newest absence at the top, ahead of the loaded rows.
            offs_.add(0, off);
            adapter_.notifyDataSetChanged();
        }
    }
}
