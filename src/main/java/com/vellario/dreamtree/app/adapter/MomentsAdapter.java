/*
 * Binds Moment posts to list rows: author avatar and name, text, relative time, a thumbnail grid,
 * like and comment counts, and either a delete or a complain action. Likes go to the server
 * through User.postLike, and on success the local Moment is flipped to match and the list redrawn.
 * Deletes pass through a confirm dialog, then User.deleteMoment, then the local MomentsDao and the
 * backing list, in that order. Comments open MomentDetailActivity through the owning fragment, and
 * one progress dialog, created in the constructor, covers every like request.
 */
package com.vellario.dreamtree.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.MomentsDao;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.ComplaintActivity;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.activity.moments.MomentDetailActivity;
import com.vellario.dreamtree.app.fragment.MomentsFragment;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.List;

import org.json.JSONObject;

public class MomentsAdapter extends ArrayAdapter<Moment> {

    Context context_;
    /**
     * Same list the ArrayAdapter was built with, so removing from it here changes what getItem and
     * getCount return.
     */
    List<Moment> moments_;
    int layout_;
    /**
     * Read once at construction; like icons and the like toggle are computed against this id.
     */
    int userId_;
    ProgressDialog dialog_;
    MomentsFragment fragment_;

    public MomentsAdapter(Context context, int resource, List<Moment> objects, MomentsFragment fragment) {
        super(context, resource, objects);
        context_ = context;
        moments_ = objects;
        layout_ = resource;
        userId_ = LocalStorage.userId(context_);
        // Casts context_ to Activity, as the dialog and toast code below also does, so the adapter
        // must be built with an Activity.
        dialog_ = Utils.createProgressDialog((Activity)context_);
        fragment_ = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context_).inflate(layout_, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.avatar= (ImageView) convertView.findViewById(R.id.moment_item_avatar);
            viewHolder.name = (TextView) convertView.findViewById(R.id.moment_item_nick);
            viewHolder.text = (TextView) convertView.findViewById(R.id.moment_item_text);
            viewHolder.thumbnails = (GridView) convertView.findViewById(R.id.moment_item_images);
            viewHolder.time = (TextView) convertView.findViewById(R.id.moment_item_time);
            viewHolder.complain = (TextView) convertView.findViewById(R.id.moment_item_complain);
            viewHolder.delete = (TextView) convertView.findViewById(R.id.moment_item_delete);
            viewHolder.likesCount= (TextView) convertView.findViewById(R.id.moment_item_likes_count);
            viewHolder.commentsCount = (TextView) convertView.findViewById(R.id.moment_item_comments_count);
            convertView.setTag(viewHolder);
        }
        final Moment moment = getItem(position);

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.text.setText(moment.getText());

        viewHolder.text.setVisibility(TextUtils.isEmpty(moment.getText()) ? View.GONE :View.VISIBLE);
        viewHolder.name.setText(moment.getName());
        viewHolder.time.setText(Utils.getRelativeDateTimeString(context_, moment.getTime()));
        // Reset first so a row recycled from another moment shows the default icon when this
        // moment has no avatar path.
        viewHolder.avatar.setImageResource(R.drawable.ic_avatar);

        if (!TextUtils.isEmpty(moment.getAvatar())) {
            Picasso.with(context_).load(Utils.getImagePath(moment.getAvatar()))
                    .resizeDimen(R.dimen.size_42, R.dimen.size_42)
                    .placeholder(R.drawable.ic_avatar)
                    .centerCrop()
                    .noFade()
                    .into(viewHolder.avatar);
        }

        // A new thumbnail adapter is built on every bind, and a tap uses the grid position as the
        // index into the full-size image list, so the thumbnail and image lists are taken to be in
        // the same order.
        ThumbImageAdapter imageAdapter = new ThumbImageAdapter(context_, R.layout.moment_image_item, Utils.staticImageUrls(moment.getThumbnails()));
        viewHolder.thumbnails.setAdapter(imageAdapter);
        viewHolder.thumbnails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context_, ImageViewActivity.class);
                intent.putStringArrayListExtra(Intent.ACTION_VIEW, Utils.staticImageUrls(moment.getImages()));
                intent.putExtra("default_position", position);
                context_.startActivity(intent);
            }
        });
        // Hidden when the moment has no thumbnails, so posts without images take no grid space.
        viewHolder.thumbnails.setVisibility(viewHolder.thumbnails.getAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);

        int resId = moment.isUserLiked(userId_) ? R.drawable.ic_liked : R.drawable.ic_like;
        viewHolder.likesCount.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        // Drawn from the local likes list, which the like handler below keeps in step after each
        // successful request.
        viewHolder.likesCount.setText(moment.getLikes().size() + "");

        viewHolder.likesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_.show();
                // The same request serves both like and unlike; onSucceed decides which by the
                // local state: a liked moment loses this user's like, an unliked one gains a Like
                // built from the locally stored avatar and name.
                User.postLike(context_, moment.getMomentId(), new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        dialog_.dismiss();

                        if (moment.isUserLiked(userId_)) {
                            moment.removeLike(userId_);
                        }else{
                            Moment.Like like = new Moment.Like(userId_, moment.getMomentId());
                            like.setAvatar(LocalStorage.avatar(context_, userId_));
                            like.setName(LocalStorage.name(context_));
                            moment.addLike(like);
                        }
                        // Redraws all rows so this row's icon and count reflect the changed likes
                        // list.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        dialog_.dismiss();
                        // Shows the server's message when the response has one, otherwise the
                        // generic failure string.
                        Utils.showToast((Activity) context_, response.optString("message", context_.getString(R.string.operation_failed)));
                    }
                });
            }
        });

        int resId2 = moment.isUserCommented(userId_) ? R.drawable.ic_commented : R.drawable.ic_comment;
        // Count and icon come from the moment's local comments list and whether this user appears
        // in it.
        viewHolder.commentsCount.setText(moment.getComments().size() + "");
        viewHolder.commentsCount.setCompoundDrawablesWithIntrinsicBounds(resId2, 0, 0, 0);
        viewHolder.commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context_, MomentDetailActivity.class);
                // The moment is passed as JSON; VIEW_COMMENTS tells the fragment's
                // onActivityResult which screen returned.
                intent.putExtra("moment", new Gson().toJson(moment));
                // Started through fragment_ rather than context_, which is what routes the result
                // back to MomentsFragment instead of the activity.
                fragment_.startActivityForResult(intent, MomentsFragment.VIEW_COMMENTS);
            }
        });

        // Ownership uses a fresh read of the stored user id through the application context rather
        // than userId_; the author gets delete, everyone else gets complain.
        if (moment.getUserId() == LocalStorage.userId(context_.getApplicationContext())) {
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.complain.setVisibility(View.GONE);
        }else{
            viewHolder.delete.setVisibility(View.GONE);
            viewHolder.complain.setVisibility(View.VISIBLE);
        }
        viewHolder.complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context_, ComplaintActivity.class);
                // Identifies the reported item to ComplaintActivity by its type and the moment id.
                intent.putExtra("message_type", Complaint.MOMENT);
                intent.putExtra("message_id", moment.getMomentId());
                context_.startActivity(intent);
            }
        });

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMoment(moment);
            }
        });

        return convertView;
    }

    /**
     * Asks for confirmation, then deletes on the server; only after the server succeeds is the
     * moment removed from the local database and from the list, so a failed request leaves both
     * untouched and shows a toast. Cancel only closes the dialog.
     */
    public void deleteMoment(final Moment moment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        LayoutInflater inflater = ((Activity)context_).getLayoutInflater();
        // Inflated without a parent since the dialog takes it through setView.
        View dlgview = inflater.inflate(R.layout.confirm_dialog, null, false);

        Button btnOk = (Button) dlgview.findViewById(R.id.confirm_dialog_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the request starts; unlike likes, deletes show no progress dialog
                // while waiting.
                dialog.dismiss();
                User.deleteMoment(context_, moment.getMomentId(), new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        new MomentsDao(context_).deleteById(moment.getMomentId());
                        // Removes by equality from the list shared with ArrayAdapter;
                        // notifyDataSetChanged then redraws without the row.
                        moments_.remove(moment);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        Utils.showToast((Activity) context_, response.optString("message", context_.getString(R.string.failed_to_delete_moment)));
                    }
                });
            }
        });

        TextView textView = (TextView) dlgview.findViewById(R.id.confirm_dialog_message);
        textView.setText(R.string.to_delete);

        Button btnCancel = (Button) dlgview.findViewById(R.id.confirm_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(dlgview);
        dialog.show();
    }

    /**
     * Row view references looked up once when a row is first inflated and reused on every rebind.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView text;
        TextView time;
        TextView complain;
        TextView delete;
        GridView thumbnails;
        TextView likesCount;
        TextView commentsCount;
    }
}
