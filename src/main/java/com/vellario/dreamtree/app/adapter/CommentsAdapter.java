/*
 * Shows the comments of one Moment: name, relative time, content and avatar for each comment. A
 * comment with a positive reply target gets a 回复 prefix naming the replied-to user, looked up
 * through the moment, with that name coloured. Rows are recycled through a ViewHolder kept as the
 * view's tag.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.Moment;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Moment.Comment> {

    Context context_;
    int layout_;
    List<Moment.Comment> comments_ = new ArrayList<>();
    /**
     * Used only to turn a reply target ID into a display name.
     */
    Moment moment_;

    public CommentsAdapter(Context context, int resource, List<Moment.Comment> objects, Moment moment) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
        comments_ = objects;
        moment_ = moment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context_);
            view = inflater.inflate(layout_, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.comments_item_name);
            holder.content = (TextView) view.findViewById(R.id.comments_item_content);
            holder.time = (TextView) view.findViewById(R.id.comments_item_time);
            holder.avatar = (ImageView) view.findViewById(R.id.comments_item_avatar);

            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        Moment.Comment comment = getItem(position);

        holder.name.setText(comment.getName());
        holder.time.setText(Utils.getRelativeDateTimeString(context_, comment.getTime()));

        // A reply target of zero or less marks a top-level comment, shown with no prefix.
        if (comment.getReplyTo() > 0) {
            String replyToUserName = moment_.getCommentUserName(context_, comment.getReplyTo());
            SpannableString msp = new SpannableString("回复" + replyToUserName + ": " + comment.getContent());
            // The span starts at index 2 because the 回复 prefix is two characters; for a
            // three-character name it covers indices 2 to 5, ending just before the colon.
            msp.setSpan(new ForegroundColorSpan(context_.getResources().getColor(R.color.comment_username)), 2, 2 + replyToUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.content.setText(msp);
        } else {
            holder.content.setText(comment.getContent());
        }

        // Set before loading so a recycled row shows the default avatar until Picasso delivers the
        // image.
        holder.avatar.setImageResource(R.drawable.ic_avatar);
        if (!TextUtils.isEmpty(comment.getAvatar())) {
            Picasso.with(context_)
                   .load(Utils.getImagePath(comment.getAvatar()))
                   .resizeDimen(R.dimen.size_30, R.dimen.size_30)
                   .placeholder(R.drawable.ic_avatar)
                   .centerCrop()
                   .into(holder.avatar);
        } else {
            // Loading the default drawable through Picasso, rather than setting it directly,
            // replaces any request still pending on this recycled ImageView, so a late download of
            // the previous comment's avatar cannot overwrite it.
            Picasso.with(context_)
                   .load(R.drawable.ic_avatar)
                   .resizeDimen(R.dimen.size_30, R.dimen.size_30)
                   .placeholder(R.drawable.ic_avatar)
                   .centerCrop()
                   .into(holder.avatar);
        }

        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView content;
        TextView time;
        ImageView avatar;
    }
}
