package com.vellario.dreamtree.app.activity.moments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.CommentsAdapter;
import com.vellario.dreamtree.app.adapter.ThumbImageAdapter;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

/**
 * One moment with its likes and comments. Opened with "moment" (Gson JSON, from the feed) or
 * "moment_id"; the moment is fetched again from the server. Every finish returns RESULT_OK with
 * "moment" and "deleted" for MomentsFragment.
 */
public class MomentDetailActivity extends StatisticsActivity {
    Moment moment_;
    int momentId_;
    int userId_;
    boolean deleted_ = false;
    /** User id the next comment replies to, 0 for a plain comment. */
    int replyTo_ = 0;
    ImageView avatar;
    TextView nick, text, time, likes, likesCount, commentsCount, complain, delete;
    GridView images;
    View likesContainer;
    LinearLayout comments;
    EditText commentContent;
    ProgressDialog dialog_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_moment_detail);
        setContentView(R.layout.activity_moment_detail);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        userId_ = LocalStorage.userId(this);
        dialog_ = Utils.createProgressDialog(this);
        avatar = (ImageView) findViewById(R.id.moment_detail_avatar);
        nick = (TextView) findViewById(R.id.moment_detail_nick);
        text = (TextView) findViewById(R.id.moment_detail_text);
        time = (TextView) findViewById(R.id.moment_detail_time);
        images = (GridView) findViewById(R.id.moment_detail_images);
        likes = (TextView) findViewById(R.id.moment_detail_likes);
        likesContainer = findViewById(R.id.moment_detail_likes_container);
        likesCount = (TextView) findViewById(R.id.moment_detail_likes_count);
        commentsCount = (TextView) findViewById(R.id.moment_detail_comments_count);
        comments = (LinearLayout) findViewById(R.id.moment_detail_comments);
        complain = (TextView) findViewById(R.id.moment_detail_complain);
        delete = (TextView) findViewById(R.id.moment_detail_delete);
        commentContent = (EditText) findViewById(R.id.moment_detail_comment_content);
        Button send = (Button) findViewById(R.id.moment_detail_send_comment);

        images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MomentDetailActivity.this, ImageViewActivity.class);
                intent.putStringArrayListExtra(Intent.ACTION_VIEW, Utils.staticImageUrls(moment_.getImages()));
                intent.putExtra("default_position", position);
                startActivity(intent);
            }
        });
        likesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postLike();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MomentDetailActivity.this, ComplaintActivity.class);
                intent.putExtra("message_type", Complaint.MOMENT);
                intent.putExtra("message_id", momentId_);
                startActivity(intent);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        String json = getIntent().getStringExtra("moment");
        if (json != null) {
            moment_ = new Gson().fromJson(json, Moment.class);
            momentId_ = moment_.getMomentId();
            show();
        } else {
            momentId_ = getIntent().getIntExtra("moment_id", 0);
        }
        loadMoment();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("moment", new Gson().toJson(moment_));
        data.putExtra("deleted", deleted_);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private void loadMoment() {
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }
        User.getMomentDetail(this, momentId_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // Same keys as a feed item (MomentsFragment.setUp).
                JSONObject json = response.optJSONObject("data");
                Moment m = new Moment(json.optInt("user_id"));
                m.setAvatar(json.optString("avatar"));
                m.setName(json.optString("user_name"));
                m.setMomentId(json.optInt("moment_id"));
                m.setThumbnails(json.optString("thumbnails"));
                m.setText(json.optString("text"));
                m.setTime(json.optInt("time"));
                m.setImages(json.optString("images"));
                m.setLikes(Utils.getLikes(json.optJSONArray("likes")));
                m.setComments(Utils.getComments(json.optJSONArray("comments")));
                moment_ = m;
                show();
            }

            @Override
            public void onFail(JSONObject response) {
                Utils.showToast(MomentDetailActivity.this, response.optString("message", getString(R.string.failed_to_get_moment)));
            }
        });
    }

    private void show() {
        nick.setText(moment_.getName());
        text.setText(moment_.getText());
        text.setVisibility(TextUtils.isEmpty(moment_.getText()) ? View.GONE : View.VISIBLE);
        time.setText(Utils.getRelativeDateTimeString(this, moment_.getTime()));
        avatar.setImageResource(R.drawable.ic_avatar);
        if (!TextUtils.isEmpty(moment_.getAvatar())) {
            Picasso.with(this).load(Utils.getImagePath(moment_.getAvatar()))
                    .resizeDimen(R.dimen.size_42, R.dimen.size_42)
                    .placeholder(R.drawable.ic_avatar)
                    .centerCrop()
                    .into(avatar);
        }

        ThumbImageAdapter imageAdapter = new ThumbImageAdapter(this, R.layout.moment_image_item, Utils.staticImageUrls(moment_.getThumbnails()));
        images.setAdapter(imageAdapter);
        // The grid sits in a ScrollView, so it gets the full height of its rows of three.
        int rows = (imageAdapter.getCount() + 2) / 3;
        images.getLayoutParams().height = rows * (getResources().getDimensionPixelSize(R.dimen.size_90) + Utils.dp2px(this, 4));
        images.setVisibility(rows > 0 ? View.VISIBLE : View.GONE);

        boolean isOwner = moment_.getUserId() == userId_;
        delete.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        complain.setVisibility(isOwner ? View.GONE : View.VISIBLE);

        likesCount.setCompoundDrawablesWithIntrinsicBounds(moment_.isUserLiked(userId_) ? R.drawable.ic_liked : R.drawable.ic_like, 0, 0, 0);
        likesCount.setText(moment_.getLikes().size() + "");
        StringBuilder names = new StringBuilder();
        for (Moment.Like like : moment_.getLikes()) {
            names.append(names.length() > 0 ? "、" : "").append(like.getName());
        }
        likes.setText(names);
        likesContainer.setVisibility(moment_.getLikes().isEmpty() ? View.GONE : View.VISIBLE);

        commentsCount.setCompoundDrawablesWithIntrinsicBounds(moment_.isUserCommented(userId_) ? R.drawable.ic_commented : R.drawable.ic_comment, 0, 0, 0);
        commentsCount.setText(moment_.getComments().size() + "");
        CommentsAdapter adapter = new CommentsAdapter(this, R.layout.comments_item, moment_.getComments(), moment_);
        comments.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Moment.Comment comment = adapter.getItem(i);
            View row = adapter.getView(i, null, comments);
            // A tap on a comment makes the next comment a reply to its writer.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyTo_ = comment.getUserId();
                    commentContent.setHint(getString(R.string.reply) + comment.getName());
                    commentContent.requestFocus();
                }
            });
            comments.addView(row);
        }
    }

    private void postLike() {
        if (moment_ == null) {
            return;
        }
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }
        dialog_.show();
        User.postLike(this, momentId_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                dialog_.dismiss();
                // The server toggles, so the local state flips on success (as in MomentsAdapter).
                if (moment_.isUserLiked(userId_)) {
                    moment_.removeLike(userId_);
                } else {
                    Moment.Like like = new Moment.Like(userId_, momentId_);
                    like.setAvatar(LocalStorage.avatar(MomentDetailActivity.this, userId_));
                    like.setName(LocalStorage.name(MomentDetailActivity.this));
                    moment_.addLike(like);
                }
                show();
            }

            @Override
            public void onFail(JSONObject response) {
                dialog_.dismiss();
                Utils.showToast(MomentDetailActivity.this, response.optString("message", getString(R.string.operation_failed)));
            }
        });
    }

    private void sendComment() {
        String content = commentContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(this, R.string.empty_content);
            return;
        }
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }
        Moment.Comment comment = new Moment.Comment(userId_, momentId_);
        comment.setReplyTo(replyTo_);
        comment.setContent(content);
        dialog_.show();
        User.addComment(this, comment, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                dialog_.dismiss();
                commentContent.setText("");
                commentContent.setHint("");
                replyTo_ = 0;
                Utils.hideKeyboard(commentContent);
                loadMoment();
            }

            @Override
            public void onFail(JSONObject response) {
                dialog_.dismiss();
                Utils.showToast(MomentDetailActivity.this, response.optString("message", getString(R.string.failed_to_add_comment)));
            }
        });
    }

    private void confirmDelete() {
        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true).create();
        View view = getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);
        ((TextView) view.findViewById(R.id.confirm_dialog_message)).setText(R.string.to_delete);
        view.findViewById(R.id.confirm_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.confirm_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                User.deleteMoment(MomentDetailActivity.this, momentId_, new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        new MomentsDao(MomentDetailActivity.this).deleteById(momentId_);
                        deleted_ = true;
                        finish();
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        Utils.showToast(MomentDetailActivity.this, response.optString("message", getString(R.string.failed_to_delete_moment)));
                    }
                });
            }
        });
        dialog.setView(view);
        dialog.show();
    }
}
