/*
 * Shows one kind of news (school, internal or class, chosen by the "extra_news_type" argument) in
 * a pull-to-refresh list backed by a CursorLoader over NewsProvider. getNews calls the matching
 * User request. On success, setUpNews clears the provider, inserts the returned "data" array and
 * starts the loader, whose cursor is swapped into the adapter. Receivers from internal and class
 * responses, minus the current user, are saved in LocalStorage. A long press records the row's
 * news id, type and author, which the context menu then uses to delete the user's own news or to
 * file a complaint about someone else's. Teachers on class news and headmasters on school or
 * internal news get a header button to add news, and a RESULT_OK return refreshes the list.
 */
package com.vellario.dreamtree.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.vellario.dreamtree.app.Contract;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.ComplaintActivity;
import com.vellario.dreamtree.app.activity.manage.AddNewsActivity;
import com.vellario.dreamtree.app.activity.manage.NewsDetailActivity;
import com.vellario.dreamtree.app.adapter.NewsCursorAdapter;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.model.News;
import com.vellario.dreamtree.app.provider.NewsProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Also the value onActivityResult compares against before refreshing.
     */
    public static final int ADD_NEWS = 1;  // 开通动态界面时的请求代码

    /**
     * Filled in by the long-press listener and read later by onContextItemSelected, so they
     * describe whichever row was pressed last.
     */
    int selectedNewsId_ = 0;
    /**
     * Set from the arguments in onCreateView, and overwritten by a long press with that row's
     * type. The loader only selects rows of the current type, so this normally keeps the same
     * value.
     */
    int newsType_ = 0;
    int authorId_;  // 用以判断长按菜单中的操作是否针对自己发的
    NewsCursorAdapter adapter_;
    ListView listView;
    PullToRefreshListView listViewWrapper;

    /**
     * The type travels in the fragment arguments, so onCreateView can read it back after the
     * fragment is recreated.
     */
    public static NewsListFragment create(int newsType) {
        Bundle args = new Bundle();
        args.putInt("extra_news_type", newsType);
        NewsListFragment instance = new NewsListFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation, which resets any value left over from an earlier long
        // press.
        newsType_ = getArguments().getInt("extra_news_type");
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        // Generic title, replaced below when the type is one of the three known ones.
        getActivity().setTitle(R.string.message);
        if (newsType_ == Contract.News.TYPE_SCHOOL) {
            getActivity().setTitle(R.string.school_news);
        }
        else if (newsType_ == Contract.News.TYPE_INTERNAL) {
            getActivity().setTitle(R.string.school_news_internal);
        }
        else if (newsType_ == Contract.News.TYPE_CLASS)
            getActivity().setTitle(R.string.class_news);

        /** 如果是老师则可以发表班级动态, 如果是校领导则可以发表校级通知或者内网信息 **/
        if (User.isTeacher(getActivity()) && isClassNews()) {
            Utils.setCustomViewWithImageAndBack(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddNewsActivity.class);
                    intent.putExtra("extra_news_type", newsType_);
                    startActivityForResult(intent, ADD_NEWS);
                }
            });
        }
        else if (User.isHeadmaster(getActivity()) && (isSchoolNews() || isSchoolNewsInternal())) {
            Utils.setCustomViewWithImageAndBack(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddNewsActivity.class);
                    intent.putExtra("extra_news_type", newsType_);
                    startActivityForResult(intent, ADD_NEWS);
                }
            });
        }
        else {
            Utils.setCustomViewWithBack(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        // Column names here must match the loader projection, pairing by index with the view ids
        // in the next array.
        String[] from = new String[]{"title", "content", "time", "name"};
        int[] to = new int[]{R.id.news_list_item_title, R.id.news_list_item_content, R.id.news_list_item_time, R.id.news_list_item_publisher_name};
        // Starts with no cursor; rows appear only after onLoadFinished swaps one in.
        adapter_ = new NewsCursorAdapter(getActivity(), R.layout.news_list_item, null, from, to, 0);
        listViewWrapper = (PullToRefreshListView) view.findViewById(R.id.fragment_news_list_view);
        listViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (Utils.isNetworkConnected(getActivity())) {
                    getNews(false);
                }
                else {
                    // With no network, the refresh header is closed through a short background
                    // delay rather than by a request callback.
                    Utils.showToast(getActivity(), R.string.no_network);
                    new HideRefreshViewTask().execute();
                }

            }
        });

        listView = listViewWrapper.getRefreshableView();
        // Headmasters see the same prompt for school and internal news and an empty prompt for
        // class news; doctors see an empty prompt for class news.
        String mPrompt = "";
        // 根据不同的角色显示提示文字
        if (User.isHeadmaster(getActivity())) {
            if (newsType_ == Contract.News.TYPE_SCHOOL)
                mPrompt = getActivity().getResources().getString(R.string.new_school_teacher_parent);
            else if (newsType_ == Contract.News.TYPE_INTERNAL)
                mPrompt = getActivity().getResources().getString(R.string.new_school_teacher_parent);
            else
                mPrompt = "";
        }
        else if (User.isDoctor(getActivity())) {
            if (newsType_ == Contract.News.TYPE_SCHOOL)
                mPrompt = getActivity().getResources().getString(R.string.no_new_school);
            else if (newsType_ == Contract.News.TYPE_INTERNAL)
                mPrompt = getActivity().getResources().getString(R.string.no_new_school_internal);
            else mPrompt = "";
        }
        else if (User.isTeacher(getActivity())) {
            if (newsType_ == Contract.News.TYPE_SCHOOL)
                mPrompt = getActivity().getResources().getString(R.string.no_new_school);
            else if (newsType_ == Contract.News.TYPE_INTERNAL)
                mPrompt = getActivity().getResources().getString(R.string.no_new_school_internal);
            else mPrompt = getActivity().getResources().getString(R.string.no_new_class);
        }
        else {  // 普通用户显示普通提示
            if (newsType_ == Contract.News.TYPE_SCHOOL)
                mPrompt = getActivity().getResources().getString(R.string.no_new_school);
            else if (newsType_ == Contract.News.TYPE_INTERNAL)
                mPrompt = getActivity().getResources().getString(R.string.no_new_school_internal);
            else
                mPrompt = getActivity().getResources().getString(R.string.no_new_class);
        }
        listView.setEmptyView(Utils.createEmptyView(getActivity(), listView, mPrompt));
        listView.setAdapter(adapter_);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The id comes from the cursor's _id column, so the detail activity gets a
                // provider row URI under a key equal to the content URI string.
                if (position >= 0) {
                    Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                    Uri uri = Uri.withAppendedPath(NewsProvider.CONTENT_URI, Long.toString(id));
                    intent.putExtra(NewsProvider.CONTENT_URI.toString(), uri.toString());
                    intent.putExtra("extra_news_type", newsType_);
                    startActivity(intent);
                }

            }
        });

        registerForContextMenu(listView);
        // A long press is handled before the context menu appears, so the selection fields are set
        // by the time a menu item is chosen.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                if (position >= 0) {
                    Cursor cursor = adapter_.getCursor();
                    // For example, pressing the first news row gives position 1, which maps to
                    // cursor row 0.
                    if (cursor != null && cursor.moveToPosition(position - 1)) {  // 0 is the pull-to-refresh header
                        selectedNewsId_ = cursor.getInt(cursor.getColumnIndex("news_id"));
                        newsType_ = cursor.getInt(cursor.getColumnIndex("type"));
                        authorId_ = cursor.getInt(cursor.getColumnIndex("user_id"));
                    }
                }
                return false;   // 确保菜单正常弹出
            }
        });

        // The first load shows a progress dialog. The loader is started only from setUpNews, so
        // without a network no stored rows are shown here.
        if (Utils.isNetworkConnected(getActivity())) {
            getNews(true);
        }
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.news));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.news));
    }

    // 长按事件的菜单项
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The same menu is offered for every row; ownership is checked only once an item is
        // chosen.
        getActivity().getMenuInflater().inflate(R.menu.context_complain, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:{
                if (!isOwner()) {  // 只能删自己的
                    Utils.showToast(getActivity(), R.string.delete_self_only);
                    return true;
                }
                // The server delete comes first. The local row is removed only in onSucceed,
                // matched by news_id rather than by _id.
                if (Utils.isNetworkConnected(getActivity())){
                   User.deleteNews(getActivity(), selectedNewsId_, newsType_, new RequestCompletedListener() {
                        @Override
                        public void onSucceed(JSONObject response) {
                            String where = "news_id = ?";
                            String[] whereArgs = new String[] {
                                    Integer.toString(selectedNewsId_)
                            };
                            int row = getActivity().getContentResolver().delete(NewsProvider.CONTENT_URI, where, whereArgs);
                            // A zero count means no local row had that news_id, which is only
                            // logged.
                            if (row <= 0) {
                                Utils.error("Deleting news failed.");
                            }
                        }

                        @Override
                        public void onFail(JSONObject response) {
                            // Uses the server's "message" field when present, otherwise a generic
                            // failure text.
                            Utils.showToast(getActivity(), response.optString("message", getString(R.string.failed_to_delete_moment)));
                        }
                    });
                }
                else {
                    Utils.showToast(getActivity(), R.string.no_network);
                }
                return true;
            }
            case R.id.action_complain: {
                if (isOwner()) {  // 不能举报自己的
                    Utils.showToast(getActivity(), R.string.complain_others_only);
                    // Breaking out reaches the final return false, so an own-news complaint
                    // reports the item as not handled.
                    break;
                }
                Intent intent = new Intent(getActivity(), ComplaintActivity.class);
                // Internal news is mapped to its own complaint type; other types are passed
                // through unchanged.
                intent.putExtra("message_type", getComplaintType(newsType_));
                intent.putExtra("message_id", selectedNewsId_);
                startActivity(intent);
                return true;
            }
            default:
                return false;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Only the NEWS id gets a loader; any other id returns null.
        if (id == LoaderIdentifier.NEWS) {
            String sort = "time DESC";
            // newsType_ is an int, so the concatenated clause contains only a number.
            String where = "type = " + newsType_;
            String[] projection = { "_id", "name", "news_id"
                    , "publisher_image", "title", "type"
                    , "user_id", "content", "time"};
            loader = new CursorLoader(getActivity(), NewsProvider.CONTENT_URI, projection, where, null, sort);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cursors from other loaders are ignored, leaving the adapter's current cursor in place.
        if (loader.getId() == LoaderIdentifier.NEWS)
            adapter_.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor once the loader's data is no longer valid.
        adapter_.swapCursor(null);
    }

    // 获取列表并显示, showProgress如果为true表示显示进度条
    private void getNews(boolean showProgress) {
        // The dialog is always created, but is shown only when showProgress is true. dismiss is
        // still called on every outcome.
        final ProgressDialog dialog = Utils.createProgressDialog(getActivity());
        if (showProgress) dialog.show();
        try {
            // Only the three known types send a request; school news does not store receivers.
            if (newsType_ == Contract.News.TYPE_SCHOOL) {
                User.getSchoolNews(getActivity(), new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        // The provider is refreshed before the dialog and the refresh header are
                        // closed.
                        setUpNews(response);
                        dialog.dismiss();
                        listViewWrapper.onRefreshComplete();
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        dialog.dismiss();
                        listViewWrapper.onRefreshComplete();
                    }
                });
            }
            else if (newsType_ == Contract.News.TYPE_INTERNAL) {
                User.getSchoolNewsInternal(getActivity(), new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        setUpNews(response);
                        // Receivers are stored only after a successful response; a missing
                        // "receivers" array leaves the stored value unchanged.
                        setReceivers(getReceivers(response.optJSONArray("receivers")));
                        dialog.dismiss();
                        listViewWrapper.onRefreshComplete();
                    }
                    @Override
                    public void onFail(JSONObject response) {
                        dialog.dismiss();
                        listViewWrapper.onRefreshComplete();
                    }
                });
            }
            else if (newsType_ == Contract.News.TYPE_CLASS) {
                User.getClassNews(getActivity(), new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        setUpNews(response);
                        setReceivers(getReceivers(response.optJSONArray("receivers")));
                        dialog.dismiss();
                        listViewWrapper.onRefreshComplete();
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        dialog.dismiss();
                        listViewWrapper.onRefreshComplete();
                    }
                });
            }
        } catch (SQLiteDatabaseLockedException e) {
            dialog.dismiss();
            Utils.error(e);
        }
    }


    /**
     * Returns null for a null array, otherwise a copy without the current user's entries. For
     * example, entries with user_id 5 and 9, and a current user of 9, give only the entry with 5.
     * An entry with no user_id reads as 0.
     */
    private JSONArray getReceivers(JSONArray array) {
        if (array == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        int size = array.length();
        for (int i = 0; i < size; ++i) {
            JSONObject obj = array.optJSONObject(i);
            int userId = obj.optInt("user_id");
            if (userId != LocalStorage.userId(getActivity()))
                result.put(obj);
        }
        return result;
    }

    // 判定是不是自己的
    private boolean isOwner() {
        // authorId_ is 0 until the first long press, so before that ownership holds only for a
        // stored user id of 0.
        return LocalStorage.userId(getActivity()) == authorId_;
    }

    private boolean isClassNews() {
        return newsType_ == Contract.News.TYPE_CLASS;
    }

    private boolean isSchoolNews() {
        return newsType_ == Contract.News.TYPE_SCHOOL;
    }

    private boolean isSchoolNewsInternal() {
        return newsType_ == Contract.News.TYPE_INTERNAL;
    }

    /**
     * School news is not stored here, and a null list leaves any earlier stored receivers in
     * place.
     */
    private void setReceivers(JSONArray receivers) {
        if (receivers != null) {
            if (newsType_ == Contract.News.TYPE_INTERNAL) {
                LocalStorage.setInternalNewsReceivers(getActivity(), receivers.toString());
            }
            else if (newsType_ == Contract.News.TYPE_CLASS) {
                LocalStorage.setClassNewsReceivers(getActivity(), receivers.toString());
            }
        }
    }


    // 短暂延时后收起下拉刷新视图
    private class HideRefreshViewTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try { Thread.sleep(10); } catch (InterruptedException ie) {}
            return null;
        }
        @Override
        public void onPostExecute(Void nothing) {
            listViewWrapper.onRefreshComplete();
        }
    }

    // 内部新闻的投诉类型为6, 其他与新闻类型相同
    private int getComplaintType(int type) {
        return type == Contract.News.TYPE_INTERNAL ? Complaint.SCHOOL_NEWS_INTERNAL : type;
    }

    private void delete() {
        // With no selection, every row in the provider is removed, including rows of other news
        // types.
        getActivity().getContentResolver().delete(NewsProvider.CONTENT_URI, null, null);
    }

    private void setUpNews(JSONObject response) {
        delete();
        // The delete runs first, so the provider holds only rows from this response.
        News.addIfNotExist(getActivity(), response.optJSONArray("data"), newsType_);
        // initLoader reuses an existing loader with the same id, so only the first successful
        // response creates the query.
        getLoaderManager().initLoader(LoaderIdentifier.NEWS, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_NEWS && resultCode == Activity.RESULT_OK) {
            // Refreshes without the progress dialog after a post is added.
            getNews(false);
        }

    }
}
