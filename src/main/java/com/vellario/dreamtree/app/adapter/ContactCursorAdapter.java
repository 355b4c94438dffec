/*
 * Binds a contact row from a cursor: the superclass fills the mapped columns, then getView
 * attaches a ViewHolder, wires the chat and dial buttons to this row's user ID and phone number,
 * fills an anonymous fallback name and loads the avatar. swapCursor keeps cursor_ in step with the
 * superclass's cursor so moveToPosition reads the row just bound.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.activity.chat.ChatActivity;

public class ContactCursorAdapter extends SimpleCursorAdapter {

    Context context_;
    Cursor cursor_;

    public ContactCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        context_ = context;
        cursor_ = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View _view = super.getView(position, convertView, parent);

        // The superclass reuses convertView when given one, so a holder is built only for freshly
        // inflated views and a recycled view keeps its tag; building it before the cursor check
        // means every returned view has one.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) _view.findViewById(R.id.contact_item_name);
            holder.phoneNumber = (TextView) _view.findViewById(R.id.contact_item_phone);
            holder.chat = (TextView) _view.findViewById(R.id.contact_item_chat);
            holder.dial = (TextView) _view.findViewById(R.id.contact_item_dial);
            holder.avatar = (ImageView) _view.findViewById(R.id.contact_item_avatar);

            _view.setTag(holder);
        }

        if (cursor_ == null || !cursor_.moveToPosition(position)) {
            return _view;
        }

        ViewHolder holder = (ViewHolder) _view.getTag();

        final int _userID = cursor_.getInt(cursor_.getColumnIndex("user_id"));
        // Listeners are replaced on every bind and the final locals capture this row's values, so
        // a recycled row chats with and dials its current contact.
        holder.chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent chat = new Intent(context_, ChatActivity.class);
                chat.putExtra("target_user", _userID);
                context_.startActivity(chat);
            }
        });

        final String _phoneNumber = cursor_.getString(cursor_.getColumnIndex("phone_number"));
        holder.dial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = "tel:" + _phoneNumber;
                // ACTION_CALL places the call directly instead of opening the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));
                context_.startActivity(intent);
            }
        });

        String name = cursor_.getString(cursor_.getColumnIndex("name"));
        // Only an empty name is set here; a non-empty name is not written by this method.
        if (TextUtils.isEmpty(name)) {
            holder.name.setText(context_.getString(R.string.anonymous));
        }

        String avatar = cursor_.getString(cursor_.getColumnIndex("avatar"));
        // The default avatar is set first so a recycled row never keeps the previous contact's
        // picture.
        holder.avatar.setImageResource(R.drawable.ic_avatar);
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(context_).load(avatar).resizeDimen(R.dimen.size_53, R.dimen.size_53).centerCrop().placeholder(R.drawable.ic_avatar).into(holder.avatar);
        }

        return _view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor_ = c;
        return super.swapCursor(c);
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView phoneNumber;
        TextView chat;
        TextView dial;
    }
}
