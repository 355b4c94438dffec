/*
 * Searches the local contact table by name as the user types and shows the matches in a list. Each
 * change in the search box runs the adapter's filter, whose query provider copies matching rows
 * into a MatrixCursor and hands it to the adapter. An empty box resets the filter to no rows and
 * brings the prompt back in place of the list. setPromptVisible and setHintVisible together decide
 * which of the prompt, list, empty view and search hint are on screen.
 */
package com.vellario.dreamtree.app.activity.chat;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellario.dreamtree.app.DatabaseHelper;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.adapter.ContactCursorAdapter;

/**
 * Activity for searching contacts stored in the local contact table by name
 */
public class SearchContactsActivity extends Activity {

    ListView listView;
    RelativeLayout hint;
    TextView cancel;
    EditText search;
    ImageView searchIcon;
    TextView searchHint;
    /**
     * Shown in place of the list while the box is empty; setPromptVisible never shows it together
     * with the list.
     */
    TextView prompt;
    TextView noContact;

    /**
     * Starts with no cursor, so the list has no rows until the first non-empty query; it is
     * assigned later in onCreate, before the user can type into the box.
     */
    ContactCursorAdapter adapter_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contacts);
        listView = (ListView)findViewById(R.id.activity_search_contacts_list);
        hint = (RelativeLayout)findViewById(R.id.activity_search_contacts_hint_container);
        cancel = (TextView)findViewById(R.id.activity_search_contacts_cancel);
        search = (EditText)findViewById(R.id.activity_search_contacts_search);
        searchIcon = (ImageView)findViewById(R.id.activity_search_contacts_ic_search);
        searchHint = (TextView)findViewById(R.id.activity_search_contacts_search_hint);
        prompt = (TextView)findViewById(R.id.activity_search_contacts_prompt);
        noContact = (TextView)findViewById(R.id.activity_search_contacts_empty_view);
        // Once the list is visible, the list view itself swaps in this view whenever the adapter
        // has no rows.
        listView.setEmptyView(noContact);
        // Puts the cursor in the search box as soon as the screen opens.
        search.requestFocus();
        //register a text changed listener to search if text changed
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even one letter, runs a query and hides the hint and prompt
                // so the results list takes over.
                if(s.length() > 0){
                    //search when text changed and not empty
                    adapter_.getFilter().filter(search.getText().toString());
                    setHintVisible(false);
                    setPromptVisible(false);
                }else{
                    //reset the list view to empty, display the default prompt, again once the
                    //emptied list has shown its empty view
                    adapter_.getFilter().filter("", new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            setPromptVisible(true);
                        }
                    });
                    // Shows the prompt at once rather than waiting for the filter, which finishes
                    // on a later pass.
                    setPromptVisible(true);
                    setHintVisible(true);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Binds the name and phone_number columns to the two text views of each row; the null
        // cursor means no rows at first, and flags of 0 register no content observer.
        adapter_ = new ContactCursorAdapter(this, R.layout.contact_item, null, new String[]{"name",
                "phone_number"}, new int[]{R.id.contact_item_name, R.id.contact_item_phone}, 0);
        adapter_.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Stays null for an empty constraint, which the adapter treats as a cursor with no
                // rows, so the list is cleared.
                MatrixCursor values = null;
                if (!TextUtils.isEmpty(constraint)) {
                    String[] projection = {"_id", "name", "user_id", "phone_number", "avatar"};
                    // The pattern wraps the text in % on both sides, so typing an finds any name
                    // containing an, such as Dana; SQLite LIKE ignores ASCII case.
                    String selection = "name LIKE ? ";
                    String[] selectionArgs = {"%" + constraint + "%"};
                    // The filter calls runQuery on a worker thread, so this database read stays
                    // off the UI thread.
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SearchContactsActivity.this);
                    SQLiteDatabase database = databaseHelper.getReadableDatabase();
                    Cursor cursor = database.query("contact", projection, selection, selectionArgs, null, null, null);
                    // Rows are copied into an in-memory cursor with the same columns, including
                    // the _id column a CursorAdapter needs, so the database cursor can be closed
                    // before the results are shown.
                    values = new MatrixCursor(projection);
                    while (cursor.moveToNext()) {
                        values.addRow(new Object[]{cursor.getInt(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getInt(cursor.getColumnIndex("user_id")),
                                cursor.getString(cursor.getColumnIndex("phone_number")),
                                cursor.getString(cursor.getColumnIndex("avatar"))
                        });
                    }
                    // Closed once copied; the adapter only ever holds the MatrixCursor.
                    cursor.close();
                    database.close();
                }
                return values;
            }
        });
        listView.setAdapter(adapter_);
        // Opens with the prompt in place of the list, matching the empty search box.
        setPromptVisible(true);
    }

    /**
     * Set the search icon and search hint visible
     *
     * @param visible whether the search icon and hint are shown
     */
    private void setHintVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the icon and hint give up their space while text is
        // present.
        searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the prompt visible
     *
     * @param visible prompt
     */
    private void setPromptVisible(boolean visible) {
        // true shows the prompt and hides both the list and its empty view; false shows both of
        // them, after which the next filter result lets the list view keep only the one that fits
        // its row count.
        prompt.setVisibility(visible ? View.VISIBLE : View.GONE);
        listView.setVisibility(visible ? View.GONE : View.VISIBLE);
        noContact.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
