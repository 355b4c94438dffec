/*
 * Lists the user's contacts from ContactProvider and lets a long-pressed contact be deleted from a
 * context menu. On create it fetches the contact list from the server, empties the local contact
 * table, writes each contact back and caches its name and avatar in LocalStorage. Only after that
 * does it start the loader that fills the list, so offline or after a failed fetch the list stays
 * empty. The long-click handler stores the pressed contact's user id in selectedUserId_, which the
 * delete menu action then reads.
 */
package com.vellario.dreamtree.app.activity.chat;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.ContactCursorAdapter;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.provider.ChatProvider;
import com.vellario.dreamtree.app.provider.ContactProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView listView;
    ContactCursorAdapter adapter_;
    RelativeLayout hintContainer;
    /**
     * User id of the last long-pressed row. It is written by the long-click listener and read by
     * deleteContact and its callback.
     */
    int selectedUserId_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.activity_parent_list_list_view);
        hintContainer = (RelativeLayout) findViewById(R.id.activity_contacts_hint_container);
        // Tapping the hint opens contact search.
        hintContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactsActivity.this, SearchContactsActivity.class));
            }
        });

        adapter_ = new ContactCursorAdapter(this, R.layout.contact_item, null, new String[]{"name", "phone_number"}, new int[]{R.id.contact_item_name, R.id.contact_item_phone}, 0);
        listView.setAdapter(adapter_);

        // With the list registered, a long press that the listener below doesn't consume opens the
        // context menu.
        registerForContextMenu(listView);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter_.getCursor();
                // The cursor is null until the loader has delivered, and then no id is recorded.
                if (cursor != null && cursor.moveToPosition(position)) {
                    selectedUserId_ = cursor.getInt(cursor.getColumnIndex("user_id"));
                }

                // Returning false lets the long press go on to open the context menu, after the id
                // has been recorded.
                return false;
            }
        });

        if (Utils.isNetworkConnected(this))
            getContacts();
        else
            Utils.showToast(this, R.string.no_network);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LoaderIdentifier.Contacts:
                String[] projection = {"_id", "name", "user_id", "phone_number", "avatar"};
                // All stored contacts, with no filter and the provider's default order.
                return new CursorLoader(this, ContactProvider.CONTENT_URI, projection, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LoaderIdentifier.Contacts:
                adapter_.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LoaderIdentifier.Contacts:
                adapter_.swapCursor(null);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.add_homework_thumb_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The delete item acts on selectedUserId_, set by the long press that opened this
            // menu.
            case R.id.action_add_homework_thumb_list_delete:
                deleteContact();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    private void deleteContact() {
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.deleteContact(this, selectedUserId_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject json) {
                // Local removal happens only after the server accepts the delete. On failure only
                // the dialog is dismissed and local data is untouched.
                getContentResolver().delete(ContactProvider.CONTENT_URI, "user_id = ?", new String[]{Integer.toString(selectedUserId_)});

                // 退订该好友的日志通道
                MessageChannel channel = new MessageChannel(ContactsActivity.this);
                channel.unsubscribeMoments(selectedUserId_);

                // Matches both directions of the conversation. For example, with self 5 and
                // contact 8 this gives (sender=5 AND receiver=8) OR (sender=8 AND receiver=5).
                String selection = "(sender = ? AND receiver = ?) OR (sender = ? AND receiver = ?)";
                String sender = Integer.toString(LocalStorage.userId(ContactsActivity.this));
                String receiver = Integer.toString(selectedUserId_);
                String[] selectionArgs = { sender , receiver, receiver, sender };
                getContentResolver().delete(ChatProvider.CONTENT_URI, selection, selectionArgs);
                // Both chat URIs are notified so that open chat and recent-chat lists reload
                // without the deleted conversation.
                getContentResolver().notifyChange(ChatProvider.CONTENT_URI, null);
                getContentResolver().notifyChange(ChatProvider.RECENT_CHATS_URI, null);
                dialog.dismiss();
            }

            @Override
            public void onFail(JSONObject json) {
                dialog.dismiss();
            }
        });
    }

    private void getContacts() {
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.getContacts(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // Emptying the table first means contacts missing from the server's list disappear
                // locally.
                getContentResolver().delete(ContactProvider.CONTENT_URI, null, null);
                addContacts(response.optJSONArray("data"));
                // The loader starts only after the rows are written, so the list's first load
                // already shows the fetched contacts.
                getLoaderManager().initLoader(LoaderIdentifier.Contacts, null, ContactsActivity.this);
                dialog.dismiss();
            }

            @Override
            public void onFail(JSONObject json) {
                Utils.showToast(ContactsActivity.this, json.optString("message", getString(R.string.failed_to_get_parents)));
                dialog.dismiss();
            }
        });
    }

    private boolean addContacts(JSONArray array) {
        // Collects the user ids already stored, so each incoming contact is updated if present and
        // inserted if not.
        Cursor cursor = getContentResolver().query(ContactProvider.CONTENT_URI, new String[]{"user_id"}, null, null, null);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        while (cursor != null && cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("user_id")));
        }
        if (cursor != null)
            cursor.close();

        String selection = "user_id = ?";
        // A malformed entry stops the loop and returns false. Entries handled before it stay
        // written.
        for (int i = 0, length = array.length(); i < length; i ++) {
            try {
                JSONObject json = array.getJSONObject(i);
                ContentValues values = new ContentValues();
                int userId = json.optInt("user_id");
                String avatar = json.optString("avatar");
                String name = json.optString("name");
                values.put("user_id", userId);
                values.put("avatar", avatar);
                values.put("name", name);
                values.put("phone_number", json.optString("phone_number"));

                int id = json.optInt("user_id");
                if (Utils.contains(ids, id)) {
                    getContentResolver().update(ContactProvider.CONTENT_URI, values, selection, new String[]{Integer.toString(id)});
                } else {
                    getContentResolver().insert(ContactProvider.CONTENT_URI, values);
                }
                // Caches name and avatar per user id. ChatActivity reads the name for its title
                // through LocalStorage.name.
                LocalStorage.setName(this, userId, name);
                LocalStorage.setAvatar(this, userId, avatar);
            } catch (JSONException e) {
                Utils.error(e);
                return false;
            }
        }

        return true;
    }


}
