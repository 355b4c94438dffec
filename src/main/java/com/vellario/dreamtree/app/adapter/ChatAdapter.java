/*
 * Renders chat messages from a cursor. Messages whose sender equals the stored user id use one
 * layout, and everyone else's use another. Each row shows the sender's avatar, then either the
 * text or an image thumbnail, plus a time label that appears only when enough time has passed
 * since the previous row. setUpImages flattens every image URL in the cursor into images_, both at
 * construction and on swapCursor. That lets a tap on one image open a viewer over all the
 * conversation's images, starting at the tapped one.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.qiniu.android.utils.StringUtils;
import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.view.RadiusTransformation;

import java.util.ArrayList;

public class ChatAdapter extends SimpleCursorAdapter {
    Context context_;
    Cursor cursor_;
    /**
     * Minimum gap, in the units of the "time" column, between this row and the previous one before
     * the time label is shown.
     */
    int threshold_ =  180;
    /**
     * Holds every URL from every row's comma-separated "images" value, in cursor row order; the
     * viewer's positions index into this list.
     */
    ArrayList<String> images_ = new ArrayList<>();

    public ChatAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        context_ = context;
        cursor_ = cursor;
        // Collected before any row is drawn, so the image click handler can already find
        // positions.
        setUpImages(cursor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every row and convertView is not reused, because a recycled
        // view may have the other sender's layout.
        if (cursor_ != null && cursor_.moveToPosition(position)) {
            int sender = cursor_.getInt(cursor_.getColumnIndex("sender"));
            View view;

            if (sender == LocalStorage.userId(context_)) {
                view = LayoutInflater.from(context_).inflate(R.layout.message_item_me, parent, false);
            } else {
                view = LayoutInflater.from(context_).inflate(R.layout.message_item_other, parent, false);
            }

            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView)view.findViewById(R.id.message_item_avatar);
            holder.text = (TextView)view.findViewById(R.id.message_item_text);
            holder.time = (TextView)view.findViewById(R.id.message_item_time);
            holder.image = (ImageView)view.findViewById(R.id.message_item_image);
            holder.imageContainer = (RelativeLayout)view.findViewById(R.id.message_item_image_container);

            view.setTag(holder);

            // The default avatar is set first, so an empty avatar path still shows something.
            holder.avatar.setImageResource(R.drawable.ic_avatar);
            String path = Utils.getThumbnailPath(LocalStorage.avatar(context_, sender));
            if (!TextUtils.isEmpty(path)) {
                Picasso.with(context_).load(path).resizeDimen(R.dimen.size_41, R.dimen.size_41).centerCrop().placeholder(R.drawable.ic_avatar).into(holder.avatar);
            }

            String text = cursor_.getString(cursor_.getColumnIndex("text"));
            // Text and image are checked separately; a row with both set ends up showing the
            // image, because the thumbnail check runs last.
            if (!TextUtils.isEmpty(text)) {
                holder.text.setText(text);
                holder.text.setVisibility(View.VISIBLE);
                holder.imageContainer.setVisibility(View.GONE);
            }

            String thumbnail = cursor_.getString(cursor_.getColumnIndex("thumbnails"));
            // The thumbnail loads at the size_120 dimension with corners rounded by 12 units
            // converted through Utils.pixel, and the text is hidden.
            if (!TextUtils.isEmpty(thumbnail)) {
                Picasso.with(context_).load(thumbnail).resizeDimen(R.dimen.size_120, R.dimen.size_120).placeholder(R.drawable.placeholder_chat_image).transform(new RadiusTransformation((int)Utils.pixel(context_, 12))).into(holder.image);
                holder.text.setVisibility(View.GONE);
                holder.imageContainer.setVisibility(View.VISIBLE);
            }

            // The position is looked up by the first of the comma-separated URLs in "images".
            final String image = cursor_.getString(cursor_.getColumnIndex("images"));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context_, ImageViewActivity.class);
                    // All collected URLs are joined back into one comma-separated string and
                    // passed through Utils.staticImageUrls to build the viewer's list.
                    intent.putStringArrayListExtra(Intent.ACTION_VIEW, Utils.staticImageUrls(StringUtils.join(images_.toArray(new String[images_.size()]), ",")));
                    intent.putExtra("default_position", getImagePosition(image));
                    intent.putExtra("show_indicator", false);

                    context_.startActivity(intent);
                }
            });

            // The current row's time is read before the cursor moves to the previous row below;
            // reading it after the move would take the wrong row.
            int timestamp = cursor_.getInt(cursor_.getColumnIndex("time"));
            String timeString = Utils.getRelativeDateTimeString(context_, timestamp);
            holder.time.setText(timeString);

            int lastChatTime = 0;
            String lastTimeStr = "";
            // For the first row, moveToPosition(-1) returns false, so lastChatTime stays 0 and
            // lastTimeStr stays empty; the label then shows whenever timestamp exceeds 180.
            if (cursor_.moveToPosition(position-1)) {
                lastChatTime = cursor_.getInt(cursor_.getColumnIndex("time"));
                lastTimeStr = Utils.getRelativeDateTimeString(context_, lastChatTime);
            }

            // Both tests must hold. For example, messages at 1000 and 1100 differ by 100, which is
            // under 180, so the label is hidden. At 1000 and 1300 it shows unless both format to
            // the same relative string.
            if (timestamp - lastChatTime > threshold_ && !lastTimeStr.equals(timeString)) {
                holder.time.setVisibility(View.VISIBLE);
            } else {
                holder.time.setVisibility(View.GONE);
            }

            return view;
        } else {
            return super.getView(position, convertView, parent);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable; taps are handled only by the image's own click listener.
        return false;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor_ = c;
        // Rebuilds the URL list for the new cursor before the parent swaps it in, so positions
        // match the new data.
        setUpImages(c);
        return super.swapCursor(c);
    }

    private void setUpImages(Cursor c) {
        // Cleared first so URLs from a previous cursor do not remain.
        images_.clear();
        // Walks forward from the cursor's current position; a fresh cursor starts before the first
        // row, so then every row is visited.
        while (c != null && c.moveToNext()) {
            String image = c.getString(c.getColumnIndex("images"));
            if (!TextUtils.isEmpty(image)) {
                String[] images = image.split(",");
                for (String i : images) {
                    images_.add(i);
                }
            }
        }
    }

    private int getImagePosition(String image) {
        // Rows with "a,b", an empty value and "c" give images_ [a, b, c], so tapping the "c"
        // message opens at 2. indexOf returns -1 if the URL is not in the list.
        return images_.indexOf(image.split(",")[0]);
    }

    static class ViewHolder {
        ImageView image;
        RelativeLayout imageContainer;
        ImageView avatar;
        TextView text;
        TextView time;
    }
}
