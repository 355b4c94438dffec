package com.vellario.dreamtree.app.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.chat.ChatActivity;
import com.vellario.dreamtree.app.activity.chat.ContactsActivity;
import com.vellario.dreamtree.app.adapter.ChatListCursorAdapter;
import com.vellario.dreamtree.app.model.Chat;
import com.vellario.dreamtree.app.provider.ChatProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.Badge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recent chats list. Rows come from ChatProvider through a loader, and a server refresh rewrites
 * the provider, which the loader then picks up.
 */
public class RecentChatFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView listView;
    ChatListCursorAdapter adapter_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_chat_list, container, false);

        getActivity().setTitle(R.string.chat);
        Utils.setCustomViewWithText(getActivity(), getString(R.string.contacts), new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ContactsActivity.class));
            }
        });

        String from[] = {
                "text",
        };
        int to[] = {
                R.id.chat_list_item_text
        };
        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter_ = new ChatListCursorAdapter(
                getActivity(), R.layout.chat_list_item, null, from, to, 0);

        listView = (ListView) v.findViewById(R.id.activity_chat_list_recent);
        listView.setAdapter(adapter_);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                Cursor c = adapter_.getCursor();
                // The click position is used as the cursor row. If there is no cursor or the row
                // cannot be reached, the click does nothing.
                if (c != null && c.moveToPosition(i)) {
                    view.findViewById(R.id.chat_list_item_badge).setVisibility(View.GONE);
                    int target_id = c.getInt(c.getColumnIndex("sender"));
                    intent.putExtra("target_user", target_id);
                    startActivity(intent);
                    // The per-sender chat badge is cleared and the sender is removed from the
                    // adapter's badge set. The tab badge hides once no sender is left.
                    Badge badge = new Badge(getActivity());
                    badge.clear(Badge.getActionForChat(target_id));

                    adapter_.getBadges().remove(target_id);
                    if (adapter_.getBadgeCount() == 0 ) {
                        ((MainActivity)getActivity()).hideChatBadge();
                    }
                }
            }
        });

        getLoaderManager().initLoader(LoaderIdentifier.RECENT_CHATS, null, this);

        // With no network, the list shows only what the provider already holds.
        if (Utils.isNetworkConnected(getActivity())) {
            getChats();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume as well as on click. adapter_ is null until onCreateView
        // runs.
        if (adapter_ != null && adapter_.getBadgeCount() == 0 ) {
            ((MainActivity)getActivity()).hideChatBadge();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LoaderIdentifier.RECENT_CHATS) {
            return new CursorLoader(getActivity(), ChatProvider.RECENT_CHATS_URI, null, null, null, null);
        } else {
            // This fragment serves only the RECENT_CHATS loader.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (loader.getId() == LoaderIdentifier.RECENT_CHATS) {
            adapter_.swapCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LoaderIdentifier.RECENT_CHATS) {
            // The cursor is dropped before the loader closes it, so the list never reads a closed
            // cursor.
            adapter_.swapCursor(null);
        }
    }

    private void getChats() {
        User.getRecentChats(getActivity(), new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // The reply can arrive after the fragment is detached, when there is no activity
                // to use.
                if (getActivity() == null) {
                    return;
                }

                // All stored chats are deleted first, so the provider ends up holding only what
                // this reply returns. An empty reply leaves it empty.
                getActivity().getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
                JSONArray chats = response.optJSONArray("data");
                if (chats.length() > 0) {
                    Chat.addIfNotExist(getActivity(), chats);
                } else {
                    if (listView != null) {
                        listView.setEmptyView(Utils.createEmptyView(getActivity(),
                                listView, R.string.chat_empty_prompt));
                    }
                }

                // Notifying the recent-chats URI makes the loader reload, even when the delete was
                // followed by no inserts.
                getActivity().getContentResolver().notifyChange(ChatProvider.RECENT_CHATS_URI, null);
            }

            @Override
            public void onFail(JSONObject response) {
                // On failure the stored chats are kept and only the empty prompt is set.
                if (getActivity() != null && listView != null) {
                    listView.setEmptyView(Utils.createEmptyView(getActivity(),
                            listView, R.string.chat_empty_prompt));
                }
                Utils.error("Failed to get recent chats.");
            }
        });
    }
}
