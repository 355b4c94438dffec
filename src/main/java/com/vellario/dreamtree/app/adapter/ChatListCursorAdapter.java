/*
 * Binds each chat-list row from a cursor: the superclass fills the mapped columns, then getView
 * reads the time, sender and text from the same cursor to set a relative time, the sender's stored
 * name and avatar, the message text and an unread badge. swapCursor keeps cursor_ pointing at the
 * cursor the superclass uses, so the position moved to in getView matches the row just bound. Each
 * sender whose badge is shown is recorded in badges_, which getBadgeCount and getBadges expose to
 * the caller.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.view.Badge;

import java.util.Set;
import java.util.TreeSet;

public class ChatListCursorAdapter extends SimpleCursorAdapter {

    /**
     * Sender IDs whose badge was shown; the TreeSet keeps each ID once however often its row is
     * redrawn, and getView only adds to it, so an ID stays in the set after its badge is hidden.
     */
    Set<Integer> badges_ = new TreeSet<Integer>();
    Cursor cursor_;
    Context context_;

    public ChatListCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        context_ = context;
        cursor_ = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View _view = super.getView(position, convertView, parent);
        // The superclass's view is returned untouched when there is no cursor or the position is
        // past its rows, so no column is read from an invalid row.
        if (_view == null || cursor_ == null || !cursor_.moveToPosition(position)) {
            return _view;
        }

        TextView _time = (TextView) _view.findViewById(R.id.chat_list_item_time);
        int _timestamp = cursor_.getInt(cursor_.getColumnIndex("time"));
        _time.setText(Utils.getRelativeDateTimeString(context_, _timestamp));

        TextView _nick = (TextView) _view.findViewById(R.id.chat_list_item_nick);
        int userID = cursor_.getInt(cursor_.getColumnIndex("sender"));
        _nick.setText(LocalStorage.name(context_, userID));

        ImageView _avatar = (ImageView) _view.findViewById(R.id.chat_list_item_avatar);
        // Resetting to the default first stops a recycled row from showing the previous sender's
        // avatar when this sender has no avatar URL.
        _avatar.setImageResource(R.drawable.ic_avatar);
        String _url = LocalStorage.avatar(context_, userID);
        if (!TextUtils.isEmpty(_url)) {
            Picasso.with(context_)
                   .load(_url)
                   .resizeDimen(R.dimen.size_53, R.dimen.size_53)
                   .centerCrop()
                   .placeholder(R.drawable.ic_avatar)
                   .into(_avatar);
        }

        TextView _text = (TextView) _view.findViewById(R.id.chat_list_item_text);
        String _chatText = cursor_.getString(cursor_.getColumnIndex("text"));
        // An empty text column is shown as the bracketed image label rather than as a blank line.
        if (_chatText.equals("")) {
            _chatText = "［图片］";
        }
        _text.setText(_chatText);

        TextView _badge = (TextView) _view.findViewById(R.id.chat_list_item_badge);
        Badge badge = new Badge(context_);
        int visible = badge.isEmpty(Badge.getActionForChat(userID)) ? View.GONE : View.VISIBLE;
        _badge.setVisibility(visible);

        if (visible == View.VISIBLE) {
            badges_.add(userID);
        }

        return _view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor_ = c;
        return super.swapCursor(c);
    }

    public int getBadgeCount() {
        return badges_.size();
    }

    public Set<Integer> getBadges() {
        return badges_;
    }

}
