package com.vellario.dreamtree.app.activity.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unread comments passed by MomentsFragment ("unread_comments", a JSON array of
 * {moment_id, user_id, name, avatar, content, time, moment_text, moment_image}). Opening the
 * screen clears them on the server; a tap opens the moment.
 */
public class UnreadCommentActivity extends StatisticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_unread_comment);
        setContentView(R.layout.activity_unread_comment);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // MomentsFragment reloads whatever the result is.
        setResult(RESULT_OK);

        List<JSONObject> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getIntent().getStringExtra("unread_comments"));
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            Utils.error(e);
        }
        final ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(this, R.layout.unread_comments_item, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.unread_comments_item, parent, false);
                }
                JSONObject item = getItem(position);
                ((TextView) view.findViewById(R.id.unread_comments_item_name)).setText(item.optString("name"));
                ((TextView) view.findViewById(R.id.unread_comments_item_content)).setText(item.optString("content"));
                ((TextView) view.findViewById(R.id.unread_comments_item_time)).setText(Utils.getRelativeDateTimeString(getContext(), item.optLong("time")));
                loadImage((ImageView) view.findViewById(R.id.unread_comments_item_avatar), item.optString("avatar"), R.drawable.ic_avatar);
                // The moment shows as its first picture, or as its text when it has none.
                String image = item.optString("moment_image");
                TextView momentText = (TextView) view.findViewById(R.id.unread_comments_item_moment_text);
                momentText.setText(item.optString("moment_text"));
                momentText.setVisibility(TextUtils.isEmpty(image) ? View.VISIBLE : View.GONE);
                ImageView momentImage = (ImageView) view.findViewById(R.id.unread_comments_item_moment_image);
                momentImage.setVisibility(TextUtils.isEmpty(image) ? View.GONE : View.VISIBLE);
                loadImage(momentImage, image, R.drawable.placeholder);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.activity_unread_comment_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UnreadCommentActivity.this, MomentDetailActivity.class);
                intent.putExtra("moment_id", adapter.getItem(position).optInt("moment_id"));
                startActivity(intent);
            }
        });

        User.deleteUnreadComments(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
            }

            @Override
            public void onFail(JSONObject response) {
                Utils.error("Clearing unread comments failed: " + response.toString());
            }
        });
    }

    private void loadImage(ImageView view, String url, int placeholder) {
        view.setImageResource(placeholder);
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(this).load(Utils.getThumbnailPath(url))
                    .resizeDimen(R.dimen.size_42, R.dimen.size_42)
                    .placeholder(placeholder)
                    .centerCrop()
                    .into(view);
        }
    }
}
