/*
 * Shows one news row from the local news table and handles read receipts for it. The loader fills
 * the views and parses the row's receipts; showReceiptState then chooses between the confirm
 * button, the greyed confirmed label and the author's count. For class and internal news the first
 * load also fetches the detail from the server and writes it into the row. Because both that fetch
 * and a confirmed receipt update the row, the loader reloads and redraws the screen by itself.
 * Receiver lists for the count and the receipt dialog come from LocalStorage and depend on the
 * news type.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.Homework;
import com.vellario.dreamtree.app.model.News;
import com.vellario.dreamtree.app.provider.NewsProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One news item from the local table (type 1 school, 2 class, 3 internal). Class and internal news
 * are refreshed from the server. Readers confirm receipt; the author sees how many have confirmed.
 */
public class NewsDetailActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    Uri uri_;
    int type_;
    int newsId_;
    /**
     * Compared with the current user's id to decide whether the author view or the reader view is
     * shown.
     */
    int authorId_;
    /** Ids of the users who confirmed, from the row's receipts column. */
    JSONArray receipts_ = new JSONArray();
    /**
     * Set before the first fetch so the reload caused by that fetch's own row update does not
     * fetch again.
     */
    boolean fetched_ = false;
    TextView title, time, publisherName, content, receiptButton, receiptCount, receiptGray, viewReceipts;
    ViewPager pager;
    RadioGroup indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to school news (type 1) when the extra is missing.
        type_ = getIntent().getIntExtra(AddNewsActivity.EXTRA_NEWS_TYPE, 1);
        uri_ = Uri.parse(getIntent().getStringExtra(NewsProvider.CONTENT_URI.toString()));
        // Type 1 and type 3 have their own titles; any other type gets the class news title.
        setTitle(type_ == 1 ? R.string.title_school_news_detail
                : type_ == 3 ? R.string.title_school_news_internal_detail : R.string.class_news);
        setContentView(R.layout.activity_news_detail);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.activity_school_announcement_detail_title);
        time = (TextView) findViewById(R.id.activity_school_announcement_detail_time);
        publisherName = (TextView) findViewById(R.id.activity_school_announcement_detail_publisher_name);
        content = (TextView) findViewById(R.id.activity_school_announcement_detail_content);
        receiptButton = (TextView) findViewById(R.id.activity_school_announcement_detail_receipt_button);
        receiptCount = (TextView) findViewById(R.id.activity_school_announcement_detail_receipt_count);
        receiptGray = (TextView) findViewById(R.id.activity_school_announcement_detail_receipt_gray);
        viewReceipts = (TextView) findViewById(R.id.activity_school_announcement_detail_view_receipts);
        pager = (ViewPager) findViewById(R.id.activity_school_announcement_detail_pager);
        indicator = (RadioGroup) findViewById(R.id.activity_school_announcement_detail_page_indicator);
        receiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReceipt();
            }
        });
        viewReceipts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReceipts();
            }
        });
        getLoaderManager().initLoader(LoaderIdentifier.NEWS_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"news_id", "user_id", "title", "content", "time", "name", "images", "receipts"};
        return new CursorLoader(this, uri_, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // The list wipes the table on every fetch, so the row may be gone.
        if (c == null || !c.moveToFirst()) {
            finish();
            return;
        }
        newsId_ = c.getInt(c.getColumnIndex("news_id"));
        authorId_ = c.getInt(c.getColumnIndex("user_id"));
        title.setText(c.getString(c.getColumnIndex("title")));
        content.setText(c.getString(c.getColumnIndex("content")));
        publisherName.setText(c.getString(c.getColumnIndex("name")));
        time.setText(Utils.getRelativeDateTimeString(this, c.getLong(c.getColumnIndex("time"))));
        receipts_ = toArray(c.getString(c.getColumnIndex("receipts")));
        Utils.showImagePager(this, pager, indicator, Homework.images(c.getString(c.getColumnIndex("images"))));
        showReceiptState();
        // School news is never fetched. Other types are fetched at most once per activity
        // instance, and only when online at load time.
        if (!fetched_ && type_ != 1 && Utils.isNetworkConnected(this)) {
            fetched_ = true;
            fetchDetail();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void fetchDetail() {
        RequestCompletedListener handler = new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // The loader redraws from the updated row.
                    getContentResolver().update(uri_, News.getContentValues(data, type_), null, null);
                }
            }

            @Override
            public void onFail(JSONObject response) {
                // On failure the error is only logged and the screen keeps showing the cached row.
                Utils.error("Get news detail failed: " + response.toString());
            }
        };
        // Reached only for types other than 1, so anything that is not class news is fetched as
        // internal news.
        if (type_ == 2) {
            User.getClassNewsDetail(this, newsId_, handler);
        } else {
            User.getSchoolNewsInternalDetail(this, newsId_, handler);
        }
    }

    private void sendReceipt() {
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }
        // Disabled while the request runs to prevent a second tap. It is enabled again on failure,
        // or by showReceiptState after the reload.
        receiptButton.setEnabled(false);
        RequestCompletedListener handler = new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // Self joins the stored receipts; the loader then shows the confirmed state.
                receipts_.put(LocalStorage.userId(NewsDetailActivity.this));
                ContentValues values = new ContentValues();
                values.put("receipts", receipts_.toString());
                getContentResolver().update(uri_, values, null, null);
            }

            @Override
            public void onFail(JSONObject response) {
                receiptButton.setEnabled(true);
                Utils.showToast(NewsDetailActivity.this, response.optString("message", getString(R.string.operation_failed)));
            }
        };
        // The school news receipt sends the user id explicitly; the other two types send only the
        // news id.
        if (type_ == 1) {
            User.receiptSchoolNews(this, LocalStorage.userId(this), newsId_, handler);
        } else if (type_ == 2) {
            User.receiptClassNews(this, newsId_, handler);
        } else {
            User.receiptSchoolNewsInternal(this, newsId_, handler);
        }
    }

    private void showReceiptState() {
        boolean isOwner = LocalStorage.userId(this) == authorId_;
        boolean confirmed = hasReceipt(LocalStorage.userId(this));
        // A reader sees the button until their id is in receipts_, and the greyed label after
        // that; the author sees neither, only the count.
        receiptButton.setVisibility(!isOwner && !confirmed ? View.VISIBLE : View.GONE);
        receiptButton.setEnabled(true);
        receiptGray.setVisibility(!isOwner && confirmed ? View.VISIBLE : View.GONE);
        receiptCount.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        // School news stores no receivers, so only the count of confirmations is known.
        viewReceipts.setVisibility(isOwner && type_ != 1 ? View.VISIBLE : View.GONE);
        // For example 3 receipts and 10 stored receivers give "confirmed 3/10" in the localized
        // text; school news shows only "confirmed 3".
        String count = getString(R.string.confirmed) + " " + receipts_.length();
        if (type_ != 1) {
            count += "/" + receivers().length();
        }
        receiptCount.setText(count);
    }

    /** Receivers, self excluded, as NewsListFragment stored them: user objects with user_id and name. */
    private JSONArray receivers() {
        // Type 2 reads the class receiver list; every other type reads the internal one. It is
        // called only when the type is not 1.
        return toArray(type_ == 2 ? LocalStorage.classNewsReceivers(this) : LocalStorage.internalNewsReceivers(this));
    }

    private void showReceipts() {
        JSONArray receivers = receivers();
        String[] items = new String[receivers.length()];
        // One dialog line per stored receiver, each with the name followed by its confirmed or
        // unconfirmed state.
        for (int i = 0; i < items.length; i++) {
            JSONObject receiver = receivers.optJSONObject(i);
            items[i] = receiver.optString("name") + "  "
                    + getString(hasReceipt(receiver.optInt("user_id")) ? R.string.confirmed : R.string.unconfirmed);
        }
        new AlertDialog.Builder(this).setTitle(R.string.title_activity_receipts).setItems(items, null).show();
    }

    private boolean hasReceipt(int userId) {
        // A linear scan of the receipts. optInt gives 0 for an entry that is not a number.
        for (int i = 0; i < receipts_.length(); i++) {
            if (receipts_.optInt(i) == userId) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray toArray(String json) {
        try {
            // A null or empty column gives an empty array, so a row without receipts shows zero
            // confirmations.
            return TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            // Malformed JSON is logged and treated as an empty array, so the counts and the
            // receiver list show as empty.
            Utils.error(e);
            return new JSONArray();
        }
    }
}
