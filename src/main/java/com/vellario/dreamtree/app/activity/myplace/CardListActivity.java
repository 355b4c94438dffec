/*
 * Shows a student's cards in a swipeable list backed by the local card table, and refreshes that
 * table from the server when online. onCreate reads the required student id. Online, it calls
 * getCards, whose success and failure callbacks both start the CARDS loader; offline, it starts
 * the loader at once. The loader queries the card provider for that student, and onLoadFinished
 * swaps the cursor into the adapter. The add button checks the adapter's count against
 * MAX_CARD_COUNT, and the swipe delete reads the card id from the same cursor. A swipe delete asks
 * the server first and removes the local row only after the server succeeds.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.vellario.dreamtree.app.AttendanceUtils;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.provider.CardProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenu;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenuCreator;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenuItem;
import com.vellario.dreamtree.app.view.swipemenulistview.SwipeMenuListView;

import org.json.JSONObject;

public class CardListActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_STUDENT_ID = "student_id";
    /**
     * Upper limit on cards per student: with 4 rows in the adapter, the add button shows a toast
     * instead of opening AddCardActivity.
     */
    static final int MAX_CARD_COUNT = 4;

    SwipeMenuListView card_list;
    SimpleCursorAdapter cardAdapter_;
    /**
     * Set once from the intent in onCreate; it filters both the server request and the loader
     * query.
     */
    int studentId_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);

        Intent intent = getIntent();
        // A missing extra stops the activity here, rather than letting getIntExtra fall back to 0
        // and show cards for student 0.
        if (intent == null || !intent.hasExtra(EXTRA_STUDENT_ID))
            throw new IllegalArgumentException("Student id is required in intent.");

        Utils.setCustomViewWithImageAndBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the rows in the adapter's current cursor, so the count is 0 until the
                // loader delivers rows and adding is allowed.
                if (cardAdapter_.getCount() >= MAX_CARD_COUNT)
                    Utils.showToast(CardListActivity.this, R.string.max_card_reached);
                else {
                    Intent intent = new Intent(CardListActivity.this, AddCardActivity.class);
                    intent.putExtra(EXTRA_STUDENT_ID, studentId_);
                    startActivity(intent);
                }
            }
        });

        studentId_ = intent.getIntExtra(EXTRA_STUDENT_ID, 0);

        card_list = (SwipeMenuListView) findViewById(R.id.activity_card_list_cards);
        card_list.setEmptyView(Utils.createEmptyView(this, card_list, R.string.no_card));

        // Starts with no cursor and gets rows through onLoadFinished; column "no" maps to
        // card_item_no and "card_id" to card_item_card_id.
        cardAdapter_ = new SimpleCursorAdapter(this, R.layout.card_item, null,
                new String[]{"no", "card_id"}, new int[]{R.id.card_item_no, R.id.card_item_card_id}, 0);
        card_list.setAdapter(cardAdapter_);

        card_list.setEnabled(false);

        // Online, the loader starts only from getCards' callbacks, after the local table has been
        // refreshed; offline, it starts now and shows rows stored earlier.
        if (Utils.isNetworkConnected(this))
            getCards();
        else {
            Utils.showToast(this, R.string.no_network);
            getLoaderManager().initLoader(LoaderIdentifier.CARDS, null, this);
        }

        // Each row's swipe menu holds a single delete item, so index 0 in the click listener below
        // is that item.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(Utils.dp2px(CardListActivity.this, 90));
                deleteItem.setIcon(R.drawable.ic_delete);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        card_list.setMenuCreator(creator);
        card_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The swipe position indexes the adapter's cursor, so the card id comes
                        // from the swiped row; with a null cursor or an out-of-range position, no
                        // request is sent.
                        final Cursor c = cardAdapter_.getCursor();
                        if (c != null && c.moveToPosition(position)) {
                            final String card_id = c.getString(c.getColumnIndex("card_id"));
                            User.deleteCard(CardListActivity.this, card_id, new RequestCompletedListener() {
                                @Override
                                public void onSucceed(JSONObject response) {
                                    // The local row is removed only after the server confirms, so
                                    // a failed request leaves the card listed.
                                    String selection = "card_id = ?";
                                    String[] selectionArgs = {card_id};
                                    int affected = getContentResolver().
                                            delete(CardProvider.CONTENT_URI, selection, selectionArgs);
                                    if (affected <= 0)
                                        Utils.error("Deleting homework failed.");
                                }

                                @Override
                                public void onFail(JSONObject response) {
                                    // Uses the generic failure text when the response carries no
                                    // "message".
                                    Utils.showToast(CardListActivity.this,
                                            response.optString("message",
                                                    getString(R.string.failed_to_delete)));
                                }
                            });
                        }
                        break;
                }

                return false;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the CARDS id produces a loader; any other id returns null.
        CursorLoader loader = null;

        if (id == LoaderIdentifier.CARDS) {
            String[] projection = {"_id", "no", "card_id", "student_id"};
            String selection = "student_id = ?";
            // Selection arguments are strings, so a student id of 12 is passed as "12".
            String[] selectionArgs = {Integer.toString(studentId_)};
            loader = new CursorLoader(this, CardProvider.CONTENT_URI, projection,
                    selection, selectionArgs, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (loader.getId() == LoaderIdentifier.CARDS) {
            // swapCursor returns the old cursor without closing it; the loader closes the cursors
            // it delivered.
            cardAdapter_.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LoaderIdentifier.CARDS) {
            // Drops the adapter's reference before the loader closes the cursor it handed over.
            cardAdapter_.swapCursor(null);
        }
    }

    /**
     * Fetches the cards and replaces this student's rows in the local card table before starting
     * the loader.
     */
    public void getCards() {
        User.getCards(this, studentId_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // Clearing first means cards deleted on the server do not linger locally; on
                // failure the old rows stay and are shown.
                getContentResolver().delete(CardProvider.CONTENT_URI, "student_id = ?",
                        new String[]{Integer.toString(studentId_)});
                AttendanceUtils.addCards(CardListActivity.this, response.optJSONArray("data"));
                // The loader starts after the refresh succeeds or fails, so the list appears
                // either way, showing the old rows on failure.
                getLoaderManager().initLoader(LoaderIdentifier.CARDS, null, CardListActivity.this);
            }

            @Override
            public void onFail(JSONObject response) {
                Utils.showToast(CardListActivity.this, response.optString("message", getString(R.string.operation_failed)));
                getLoaderManager().initLoader(LoaderIdentifier.CARDS, null, CardListActivity.this);
            }
        });
    }
}
