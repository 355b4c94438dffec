/*
 * Shows the parent's children's attendance records from a local table that each visit rebuilds
 * from the server. getAttendance deletes every row behind AttendanceProvider, inserts one row per
 * record in the response, and only then starts the loader. The loader hands the rows to
 * ChildAttendanceCursorAdapter, newest first. When offline or when the request fails, the loader
 * is not started, so the list stays on its empty view.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.ChildAttendanceCursorAdapter;
import com.vellario.dreamtree.app.provider.AttendanceProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parent's attendance records of their children, cached in the attendance table. The header
 * action opens the absence list.
 */
public class ChildAttendanceActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Local id of the attendance loader; it must differ from any other loader id this activity
     * uses.
     */
    private static final int LOADER_ID = 600;

    ChildAttendanceCursorAdapter adapter_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_attendance);
        setTitle(R.string.title_activity_child_attendance);
        Utils.setCustomViewWithTextAndBack(this, getString(R.string.ask_off), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChildAttendanceActivity.this, AbsenceListActivity.class));
            }
        });

        ListView listView = (ListView) findViewById(R.id.activity_child_attendance_list_view);
        // Shown whenever the adapter has no rows, including before the loader delivers its first
        // cursor.
        listView.setEmptyView(Utils.createEmptyView(this, listView, getString(R.string.prompt_empty_attendance_parent)));
        // The adapter binds every view itself.
        adapter_ = new ChildAttendanceCursorAdapter(this, R.layout.child_attendance_item, null, new String[0], new int[0], 0);
        listView.setAdapter(adapter_);

        if (Utils.isNetworkConnected(this)) {
            getAttendance();
        } else {
            Utils.showToast(this, R.string.no_network);
        }
    }

    /**
     * Replaces every local attendance row with the server's "data" array, then starts the loader.
     */
    private void getAttendance() {
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.getChildAttendance(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                // Every row is deleted before inserting, so records the server no longer returns
                // disappear from the table.
                getContentResolver().delete(AttendanceProvider.CONTENT_URI, null, null);
                JSONArray array = result.optJSONArray("data");
                // A response without a "data" array leaves the table empty.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("attendance_id", json.optInt("attendance_id"));
                    values.put("student_id", json.optInt("student_id"));
                    values.put("student_name", json.optString("student_name"));
                    values.put("image", json.optString("image"));
                    values.put("state", json.optString("state"));
                    // Stored as a number so the "time DESC" sort in onCreateLoader orders the
                    // records by time.
                    values.put("time", json.optInt("time"));
                    values.put("card_no", json.optString("card_no"));
                    getContentResolver().insert(AttendanceProvider.CONTENT_URI, values);
                }
                // Started only after the table is rewritten, so the first query already sees the
                // new rows.
                getLoaderManager().initLoader(LOADER_ID, null, ChildAttendanceActivity.this);
                dialog.dismiss();
            }

            @Override
            public void onFail(JSONObject result) {
                dialog.dismiss();
                Utils.showToast(ChildAttendanceActivity.this, result.optString("message", getString(R.string.operation_failed)));
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"_id", "student_name", "image", "state", "time", "card_no"};
        // "_id" is needed by the cursor adapter, and "time DESC" puts the newest record first.
        return new CursorLoader(this, AttendanceProvider.CONTENT_URI, projection, null, null, "time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter_.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter_.swapCursor(null);
    }
}
