/*
 * Builds a leave request for one of the parent's children and sends it to the server. Children
 * come from ChildProvider through a CursorLoader into the spinner. Start and end days are picked
 * in CalendarActivity, with pickingEnd_ recording which of the two the returned day replaces, and
 * the day count is redrawn after each change. submit checks the choices, builds a pending Off and
 * sends it with User.addAbsence. On success it fills in the server's absence id and returns the
 * Off to the caller.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.RequestCode;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.CalendarActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.Off;
import com.vellario.dreamtree.app.provider.ChildProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

/**
 * A parent asks leave for one child. Returns the new absence as Gson JSON in the "off" extra.
 */
public class AskOffActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    Spinner child_;
    SimpleCursorAdapter childAdapter_;
    TextView start_;
    TextView end_;
    TextView days_;
    RadioGroup types_;

    /** Day starts in seconds. */
    int startTime_;
    /**
     * Same units as startTime_. Both start at today, so the screen first shows a one-day leave.
     */
    int endTime_;
    /** Which date the calendar was opened for. */
    boolean pickingEnd_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_off);
        setTitle(R.string.title_activity_ask_off);
        Utils.setCustomViewWithTextAndBack(this, getString(R.string.submit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        child_ = (Spinner) findViewById(R.id.activity_ask_off_child);
        childAdapter_ = new SimpleCursorAdapter(this, R.layout.child_name_item, null, new String[]{"name"}, new int[]{R.id.child_name_item_name}, 0);
        child_.setAdapter(childAdapter_);
        start_ = (TextView) findViewById(R.id.activity_ask_off_start_time);
        end_ = (TextView) findViewById(R.id.activity_ask_off_end_time);
        days_ = (TextView) findViewById(R.id.activity_ask_off_days);
        types_ = (RadioGroup) findViewById(R.id.activity_ask_off_types);

        // Both days start at today, so showDates first shows a count of 1.
        startTime_ = endTime_ = Utils.startOfToday();
        showDates();
        start_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });
        end_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });

        getLoaderManager().initLoader(LoaderIdentifier.CHILDREN, null, this);
    }

    private void pickDate(boolean end) {
        // Must be set before the calendar opens, because onActivityResult uses it to decide which
        // day the result replaces.
        pickingEnd_ = end;
        Intent intent = new Intent(this, CalendarActivity.class);
        intent.putExtra("time", end ? endTime_ : startTime_);
        startActivityForResult(intent, RequestCode.REQUEST_DATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results are ignored and the current days stay as they were.
        if (requestCode == RequestCode.REQUEST_DATE && resultCode == RESULT_OK) {
            // The calendar returns milliseconds.
            long time = data.getLongExtra("time", -1);
            // A result without a "time" extra reads as -1 and changes nothing.
            if (time != -1) {
                if (pickingEnd_) {
                    // Milliseconds are turned into seconds to match the fields, for example
                    // 86,400,000 becomes 86,400.
                    endTime_ = (int) (time / 1000);
                } else {
                    startTime_ = (int) (time / 1000);
                }
                showDates();
            }
        }
    }

    private void showDates() {
        start_.setText(Utils.getDisplayDate(this, startTime_));
        end_.setText(Utils.getDisplayDate(this, endTime_));
        // Counts both ends: with end two days after start, (2*86400)/86400 + 1 gives 3. An end
        // before the start shows no count.
        days_.setText(endTime_ < startTime_ ? "" : ((endTime_ - startTime_) / 86400 + 1) + "天");
    }

    private void submit() {
        Cursor c = childAdapter_.getCursor();
        // Fails when no children have loaded or the spinner has no selection, because its position
        // is then -1 and moveToPosition(-1) returns false.
        if (c == null || !c.moveToPosition(child_.getSelectedItemPosition())) {
            Utils.showToast(this, R.string.child_required);
            return;
        }
        int today = Utils.startOfToday();
        if (startTime_ < today) {
            Utils.showToast(this, R.string.prompt_invalid_date);
            return;
        }
        if (endTime_ < startTime_) {
            Utils.showToast(this, R.string.prompt_invalid_end_time);
            return;
        }
        // The end may be at most 7 whole days past the start of today: today + 7 days gives 7 and
        // passes, today + 8 days gives 8 and is rejected.
        if ((endTime_ - today) / 86400 > 7) {
            Utils.showToast(this, R.string.date_is_too_far);
            return;
        }
        // The network is checked only after the local checks, so mistakes in the form are reported
        // even when offline.
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }

        final Off off = new Off();
        // The cursor is still on the selected child, and its columns come from the projection in
        // onCreateLoader.
        off.setStudentId(c.getInt(c.getColumnIndex("child_id")));
        off.setName(c.getString(c.getColumnIndex("name")));
        off.setStartTime(startTime_);
        off.setEndTime(endTime_);
        // Any choice other than the illness button, including no choice, is sent as business
        // leave.
        off.setType(types_.getCheckedRadioButtonId() == R.id.activity_ask_off_type_illness ? Off.ILLNESS : Off.BUSINESS);
        off.setState(Off.STATE_PENDING);

        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.addAbsence(this, off, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                dialog.dismiss();
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    // The id is set only when the response has a "data" object; otherwise the Off
                    // keeps whatever absence id it already had.
                    off.setAbsenceId(data.optInt("absence_id"));
                }
                Utils.showToast(AskOffActivity.this, R.string.request_sent_successfully);
                // The caller reads the Off back by parsing the "off" extra with Gson.
                setResult(RESULT_OK, new Intent().putExtra("off", new Gson().toJson(off)));
                finish();
            }

            @Override
            public void onFail(JSONObject result) {
                dialog.dismiss();
                Utils.showToast(AskOffActivity.this, result.optString("message", getString(R.string.submit_failed)));
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "_id" is included because SimpleCursorAdapter needs it. "child_id" and "name" are read
        // in submit.
        return new CursorLoader(this, ChildProvider.CONTENT_URI, new String[]{"_id", "child_id", "name"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursors, so the old one is only swapped out and not closed here.
        childAdapter_.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        childAdapter_.swapCursor(null);
    }
}
