/*
 * Lists the pickers stored for one student and lets the user add more, up to a fixed limit. The
 * student id must arrive as an intent extra, and a missing extra stops the screen at creation.
 * When the device is online, getPickers fetches the student's pickers from the server, replaces
 * that student's local rows with them, and only then starts the loader. When offline, the loader
 * starts at once and shows whatever rows are already stored. The loader queries PickerProvider for
 * rows of this student and swaps each finished cursor into pickerAdapter_.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellario.dreamtree.app.AttendanceUtils;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.PickerCursorAdapter;
import com.vellario.dreamtree.app.provider.PickerProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickerListActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_STUDENT_ID = "student_id";

    /**
     * Limit checked by the header button: with 4 rows already in the adapter, a toast is shown
     * instead of opening AddPickerActivity.
     */
    static final int MAX_PICKER_COUNT = 4;

    /**
     * Holds 0 until onCreate reads the extra. It is then used by the loader selection, by the
     * server request, by the local delete, and as the extra passed to AddPickerActivity.
     */
    int studentId_ = 0;

    ListView picker_list;
    PickerCursorAdapter pickerAdapter_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker_list);

        Utils.setCustomViewWithImageAndBack(this, new View.OnClickListener() {
            public void onClick(View v) {
                // The count comes from the rows the adapter currently holds, so it reflects the
                // last cursor the loader delivered.
                if (pickerAdapter_.getCount() >= MAX_PICKER_COUNT) {
                    Utils.showToast(PickerListActivity.this, R.string.max_picker_reached);
                } else {
                    Intent intent = new Intent(PickerListActivity.this, AddPickerActivity.class);
                    intent.putExtra(EXTRA_STUDENT_ID, studentId_);
                    startActivity(intent);
                }
            }
        });

        Intent intent = getIntent();
        // Checked with hasExtra because getIntExtra alone would silently return 0 for a missing
        // id.
        if (intent == null || !intent.hasExtra(EXTRA_STUDENT_ID)) {
            throw new IllegalArgumentException("Student id is required in intent.");
        }

        studentId_ = intent.getIntExtra(EXTRA_STUDENT_ID, 0);
        picker_list = (ListView) findViewById(R.id.activity_picker_list_pickers);
        // The empty view stands in for the list whenever the adapter has no rows, including before
        // the first cursor arrives.
        picker_list.setEmptyView(Utils.createEmptyView(this, picker_list, R.string.no_picker));

        // Starts with no cursor, which onLoadFinished supplies later; the two arrays pair by
        // position, so the column "name" fills picker_item_name and "relation" fills
        // picker_item_relation.
        pickerAdapter_ = new PickerCursorAdapter(this,
                R.layout.picker_item,
                null,
                new String[]{"name", "relation"},
                new int[]{R.id.picker_item_name, R.id.picker_item_relation},
                0);
        picker_list.setAdapter(pickerAdapter_);

        if (Utils.isNetworkConnected(this)) {
            getPickers();
        } else {
            Utils.showToast(PickerListActivity.this, R.string.no_network);
            // Offline path: no request is made, and only rows stored on the device are shown.
            getLoaderManager().initLoader(LoaderIdentifier.PICKERS, null, this);
        }
    }

    /**
     * Create cursor loader
     *
     * @param loaderId loader id
     * @param args     arguments
     * @return cursor loader
     */
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Stays null for any loader id other than PICKERS.
        Loader<Cursor> loader = null;

        if (loaderId == LoaderIdentifier.PICKERS) {
            String[] projection = new String[]{
                    "_id",
                    "avatar",
                    "name",
                    "picker_id",
                    "relation"
            };

            String selection = "student_id = ?";
            // The id is bound through the "?" placeholder, so a student id of 42 yields the
            // argument "42".
            String[] selectionArgs = new String[]{Integer.toString(studentId_)};

            loader = new CursorLoader(this,
                    PickerProvider.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);
        }

        return loader;
    }

    /**
     * Finished loading data
     *
     * @param loader loader
     * @param cursor cursor
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LoaderIdentifier.PICKERS) {
            // Hands the new cursor to the adapter, which refreshes the list with it.
            pickerAdapter_.swapCursor(cursor);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LoaderIdentifier.PICKERS) {
            // Drops the adapter's reference when the loader resets, so the list stops reading from
            // a cursor that is about to be invalidated.
            pickerAdapter_.swapCursor(null);
        }
    }

    /**
     * Create empty view for ListView
     *
     * @param listView ListView
     * @param text     text to display
     * @return empty view
     */
    public View createEmptyView(ListView listView, String text) {
        // Inflated without a parent and then attached to the ListView's parent, so the given
        // ListView must already sit inside a ViewGroup.
        View emptyView = getLayoutInflater().inflate(R.layout.simple_text_empty_view_1, null);
        TextView textView = (TextView) emptyView.findViewById(R.id.simple_text_empty_view_1_text);
        textView.setText(text);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        return emptyView;
    }

    /**
     * Get pickers of the specific student
     */
    private void getPickers() {
        // Skips the request when no child ids are stored, and the list then shows the stored rows.
        if (LocalStorage.childIds(this) == null) {
            getLoaderManager().initLoader(LoaderIdentifier.PICKERS, null, this);
            return;
        }

        // get pickers of this student
        User.getPickers(this, studentId_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // Clears this student's rows in the picker table before the server data is
                // inserted.
                getContentResolver().delete(PickerProvider.CONTENT_URI, "student_id = ?",
                        new String[]{Integer.toString(studentId_)});

                // optJSONArray yields null when "data" is absent or not an array, and that value
                // is passed on to addPickers as it is.
                JSONArray pickers = response.optJSONArray("data");
                AttendanceUtils.addPickers(PickerListActivity.this, pickers);

                // Started only after the inserts, so the first query already sees the server's
                // rows.
                getLoaderManager().initLoader(LoaderIdentifier.PICKERS, null, PickerListActivity.this);
            }

            @Override
            public void onFail(JSONObject response) {
                // Shows the server's message, or a generic one when it has none, and still loads
                // the locally stored rows.
                Utils.showToast(PickerListActivity.this, response.optString("message", getString(R.string.operation_failed)));
                getLoaderManager().initLoader(LoaderIdentifier.PICKERS, null, PickerListActivity.this);
            }
        });
    }
}
