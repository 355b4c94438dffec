/*
 * Shows the moments feed in a pull-to-refresh list backed by the moments list, which is mirrored
 * in the MomentsDao cache. Pages load through getMoments: pulling from the top reloads the first
 * page and replaces both the list and the cache, while reaching the last item appends the page
 * after lastMomentId. Each response also refreshes a header showing the unread-comment count, and
 * the spinning footer stays while loading and is removed at the end of the data or on failure. A
 * long press offers delete (own moments only) or complain (others' only). onActivityResult merges
 * in a newly added moment, reloads after unread comments are viewed, and updates or removes a
 * moment edited elsewhere.
 */
package com.vellario.dreamtree.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.MomentsDao;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.ComplaintActivity;
import com.vellario.dreamtree.app.activity.moments.AddMomentActivity;
import com.vellario.dreamtree.app.activity.moments.UnreadCommentActivity;
import com.vellario.dreamtree.app.adapter.MomentsAdapter;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentsFragment extends Fragment {
    public static String TAG = "MomentsFragment";
    /**
     * These request codes are passed to startActivityForResult and told apart in onActivityResult.
     */
    public static final int ADD_MOMENT = 1;
    public static final int VIEW_UNREAD_COMMENTS = 2;
    public static final int VIEW_COMMENTS = 3;
    /**
     * A linear interpolator keeps the footer spinner turning at a constant speed.
     */
    static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
    PullToRefreshListView listViewWrapper;
    ListView listView;
    MomentsAdapter adapter;
    /**
     * Set in onCreateContextMenu; read by onContextItemSelected, isOwner and the delete callback,
     * so it must refer to the long-pressed row.
     */
    Moment selectedMoment_;
    /**
     * A cursor sent to User.getMoments: 0 asks for the first page, otherwise it is the id of the
     * last loaded moment.
     */
    public int lastMomentId = 0;
    View headerView;
    TextView newCommentsPrompt;
    List<Moment> moments = new ArrayList<Moment>();
    /**
     * Replaced by each non-empty response and handed to UnreadCommentActivity as a JSON string; it
     * survives view recreation so the header can be restored.
     */
    JSONArray unreadComments_ = new JSONArray();
    /**
     * Blocks repeated load-more requests: only the last-item listener sets it, and both getMoments
     * callbacks clear it.
     */
    boolean isRefreshing = false;
    /**
     * Public so a caller can set it before the view is created; when true, onCreateView shows the
     * cached page and then refreshes from the server.
     */
    public boolean isFirstLogin = false;
    private View footerView;
    MomentsDao dao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the add-moment item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moments, container, false);

        getActivity().setTitle(R.string.title_activity_moment);
        Utils.setCustomView(getActivity());

        dao = new MomentsDao(getActivity());

        listViewWrapper = (PullToRefreshListView) view.findViewById(R.id.fragment_moments_list);
        listViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only a pull from the top reloads: the cursor is reset to 0 and resetDBData is
                // true, so the response replaces the list and the cache.
                if (PullToRefreshBase.Mode.PULL_FROM_START == listViewWrapper.getCurrentMode()) {
                    if (Utils.isNetworkConnected(getActivity())) {
                        lastMomentId = 0;
                        createFooterView();
                        getMoments(true);
                    } else {
                        Utils.showToast(getActivity(), R.string.no_network);
                        // With no network, the task ends the pull indicator from onPostExecute
                        // after a short background sleep, not inside this refresh callback.
                        new HideRefreshViewTask().execute();
                    }
                }
            }
        });
        listView = listViewWrapper.getRefreshableView();
        listViewWrapper.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if(!isRefreshing ){
                    if(Utils.isNetworkConnected(getActivity())){
                        isRefreshing = true;
                        if(moments.size() > 0){
                            // If the list ends with the moment whose id is 57, lastMomentId
                            // becomes 57 and the next page is requested from that cursor.
                            lastMomentId = moments.get(moments.size()-1).getMomentId();
                        }else{
                            lastMomentId = 0;
                        }
                        createFooterView();
                        getMoments(false);
                    }else{
                        Utils.showToast(getActivity(), R.string.no_network);
                        new HideRefreshViewTask().execute();
                    }
                }
            }
        });
        // Only the top pull is enabled; loading more at the bottom comes from the last-item
        // listener instead.
        listViewWrapper.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // The footer is inflated once and reused; createFooterView and removeFooterView add and
        // remove this same instance.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.moments_footer, null);

        String emptyPrompt;
        // Headmasters, doctors and teachers all get the prompt inviting them to share, and any
        // other role gets the plain no-moments prompt.
        if(User.isHeadmaster(getActivity())){
            emptyPrompt = getActivity().getResources().getString(R.string.moments_no_moments_to_share);
        }else if(User.isDoctor(getActivity())){
            emptyPrompt = getActivity().getResources().getString(R.string.moments_no_moments_to_share);
        }else if(User.isTeacher(getActivity())){
            emptyPrompt = getActivity().getResources().getString(R.string.moments_no_moments_to_share);
        }else{
            emptyPrompt = getActivity().getResources().getString(R.string.moments_no_moments);
        }
        listView.setEmptyView(Utils.createEmptyView(getActivity(), listView, emptyPrompt));
        // The adapter receives the moments list itself and this fragment, so every change to the
        // list is followed by notifyDataSetChanged.
        adapter = new MomentsAdapter(getActivity(), R.layout.moment_item, moments, this);
        listView.setAdapter(adapter);

        registerForContextMenu(listView);

        if (isFirstLogin) {
            moments.clear();
            // The first cached page is shown at once so the list isn't blank while the server
            // request runs; that request then clears both the list and the cache on success.
            moments.addAll(dao.queryPageData(0));
            adapter.notifyDataSetChanged();
            if (Utils.isNetworkConnected(getActivity())) {
                lastMomentId = 0;
                createFooterView();
                listViewWrapper.setRefreshing(true);
                getMoments(true);
            } else {
                Utils.showToast(getActivity(), R.string.no_network);
            }
        } else {
            try {
                // On a rebuilt view the header is restored from the unreadComments_ kept by this
                // fragment instance; any exception here is swallowed so the view is still
                // returned.
                if (unreadComments_ != null) {
                    if (unreadComments_.length() > 0) {
                        if (getActivity() != null) {
                            listView.addHeaderView(createHeaderView(), null, false);
                            // With 3 unread comments the header text reads "3条新评论".
                            newCommentsPrompt.setText(unreadComments_.length() + "条新评论");
                        }
                    } else {
                        if (listView.getHeaderViewsCount() > 0) {
                            listView.removeHeaderView(headerView);
                        }
                    }
                }
            }catch (Exception e){

            }
        }

        return view;
    }

    /**
     * Restarts the spinner, a 0–720 degree turn every 1200 ms repeated forever around the image's
     * centre, then re-adds the footer; removing it first keeps at most one footer in the list.
     */
    private void createFooterView(){
        ImageView mFooterImage = (ImageView) footerView.findViewById(R.id.moments_footer_image);
        RotateAnimation mRotateAnimation = new RotateAnimation(0,720,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mFooterImage.startAnimation(mRotateAnimation);
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }
        listView.addFooterView(footerView);
    }

    private void removeFooterView(){
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These analytics calls are paired with onPageEnd in onPause so each visit is timed.
        MobclickAgent.onPageStart(getString(R.string.title_activity_moment));
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getString(R.string.title_activity_moment));
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The pressed row is mapped to its Moment through the ListView itself, the same object
        // that produced the context-menu position.
        selectedMoment_ = (Moment) listView.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        getActivity().getMenuInflater().inflate(R.menu.context_complain, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.action_delete:
                // Only the author may delete; everyone else gets a toast and the event passes to
                // the superclass.
                if(!isOwner()) {
                    Utils.showToast(getActivity(), R.string.delete_self_only);
                    handled = super.onContextItemSelected(item);
                }else{
                    if(Utils.isNetworkConnected(getActivity())) {
                        // The delete request is asynchronous, so the menu event is passed on right
                        // away; the list and cache are updated only when the server succeeds.
                        User.deleteMoment(getActivity(), selectedMoment_.getMomentId(), new RequestCompletedListener() {
                            @Override
                            public void onSucceed(JSONObject json) {
                                // The moment is removed from the cache by id and from the list by
                                // object, and then selectedMoment_ is cleared.
                                dao.deleteById(selectedMoment_.getMomentId());
                                moments.remove(selectedMoment_);
                                selectedMoment_ = null;
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFail(JSONObject json) {
                                // The server's message is shown when it is present, and the
                                // generic delete-failed text otherwise.
                                Utils.showToast(getActivity(), json.optString("message", getString(R.string.failed_to_delete_moment)));
                            }
                        });
                        handled = super.onContextItemSelected(item);
                    }else{
                        Utils.showToast(getActivity(), R.string.no_network);
                        // With no network the event is consumed here, so it is not passed to the
                        // superclass.
                        handled = true;
                    }
                }
                break;
            case R.id.action_complain:
                // Complaints are the reverse of deletion: allowed only on other users' moments,
                // sent with the complaint type and the moment id.
                if(isOwner()) {
                    Utils.showToast(getActivity(), R.string.can_not_complain_self);
                    handled = super.onContextItemSelected(item);
                }else {
                    handled = true;
                    Intent it = new Intent(getActivity(), ComplaintActivity.class);
                    it.putExtra("message_type", Complaint.MOMENT);
                    it.putExtra("message_id", selectedMoment_.getMomentId());
                    startActivity(it);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private boolean isOwner(){
        // A moment is owned when its user id equals the logged-in user id kept in LocalStorage.
        return (selectedMoment_.getUserId() == LocalStorage.userId(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.moments, menu);
        //家长没有权限发布动态信息
        if (!User.isParent(getActivity())) {
            // The add item is made visible here for every role except parents.
            MenuItem item = menu.findItem(R.id.action_add_moment);
            item.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_add_moment) {
            Intent it = new Intent(getActivity(), AddMomentActivity.class);
            // The new moment comes back through onActivityResult under ADD_MOMENT.
            startActivityForResult(it, ADD_MOMENT);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * resetDBData is true only for first-page loads: on success the list, the cache and the
     * adapter are emptied before the new page is appended, so the page replaces the old data.
     */
    private void getMoments(final boolean resetDBData){
        User.getMoments(getActivity(), lastMomentId, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject json) {
                if(resetDBData){
                    moments.clear();
                    dao.clearTable();
                    adapter.notifyDataSetChanged();
                }
                isRefreshing = false;

                JSONArray momentArray = json.optJSONArray("data");
                // An empty page means there is no more data: only the footer is removed, and the
                // header and unreadComments_ stay as they were.
                if(momentArray.length() > 0) {
                    // The old header is removed before a new one may be added, so the list never
                    // shows two headers.
                    if (listView.getHeaderViewsCount() > 0) {
                        listView.removeHeaderView(headerView);
                    }
                    unreadComments_ = json.optJSONArray("unread_comments");
                    if (unreadComments_.length() > 0) {
                        if (getActivity() != null) {
                            listView.addHeaderView(createHeaderView(), null, false);
                            newCommentsPrompt.setText(unreadComments_.length() + "条新评论");
                        }
                    } else {
                        if (listView.getHeaderViewsCount() > 0) {
                            listView.removeHeaderView(headerView);
                        }
                    }
                    // Parsing and caching happen only after the header is updated, and
                    // onRefreshComplete below closes the pull indicator on every successful
                    // response.
                    setUp(json.optJSONArray("data"));
                }else{
                    removeFooterView();
                }
                listViewWrapper.onRefreshComplete();
            }

            @Override
            public void onFail(JSONObject json) {
                isRefreshing = false;
                Log.e(TAG, "Get moments  failed: " + json.toString());

                listViewWrapper.onRefreshComplete();
                // On failure the indicator is closed and the footer removed, but the list and the
                // cache are left untouched.
                removeFooterView();
            }
        });
    }

    /**
     * Turns each element into a Moment, appends it to moments, saves it in the cache, and notifies
     * the adapter once after the loop.
     */
    private void setUp(JSONArray momentArray){
            try{
                for(int i = 0, len = momentArray.length(); i< len; i++){
                    // If getJSONObject throws, the loop stops there: moments already added stay in
                    // the list and the cache, but notifyDataSetChanged is skipped.
                    JSONObject momentJSON = momentArray.getJSONObject(i);
                    Moment m = new Moment(momentJSON.optInt("user_id"));
                    m.setAvatar(momentJSON.optString("avatar"));
                    m.setName(momentJSON.optString("user_name"));
                    m.setMomentId(momentJSON.optInt("moment_id"));
                    m.setThumbnails(momentJSON.optString("thumbnails"));
                    m.setText(momentJSON.optString("text"));
                    m.setTime(momentJSON.optInt("time"));
                    m.setImages(momentJSON.optString("images"));
                    // Likes and comments arrive as nested arrays, which Utils converts into the
                    // Moment's own structures.
                    m.setLikes(Utils.getLikes(momentJSON.optJSONArray("likes")));
                    m.setComments(Utils.getComments(momentJSON.optJSONArray("comments")));
                    moments.add(m);
                    dao.save(m);
                }
                adapter.notifyDataSetChanged();
            }catch (JSONException e){
                Utils.error(e);
            }
    }

    /**
     * A fresh header is inflated on each call, and newCommentsPrompt and headerView are repointed
     * to it so later removeHeaderView calls target the current one; it returns null once the
     * fragment is detached.
     */
    private View createHeaderView(){
        View view = null;
        if(getActivity() != null){
            view = getActivity().getLayoutInflater().inflate(R.layout.moments_header, null);
            newCommentsPrompt = (TextView)view.findViewById(R.id.moments_header_text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(getActivity(), UnreadCommentActivity.class);
                    // The unread array is passed as a string extra, and the VIEW_UNREAD_COMMENTS
                    // result triggers a full reload.
                    it.putExtra("unread_comments", unreadComments_.toString());
                    startActivityForResult(it, VIEW_UNREAD_COMMENTS);
                }
            });
            headerView = view;
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_MOMENT && resultCode == Activity.RESULT_OK) {
            int userId = LocalStorage.userId(getActivity());
            // The poster's id defaults to the logged-in user when the extra is missing.
            Moment m = new Moment(data.getIntExtra("user_id", userId));
            m.setAvatar(data.getStringExtra("avatar"));
            m.setName(data.getStringExtra("user_name"));
            m.setMomentId(data.getIntExtra("moment_id", 0));
            m.setThumbnails(data.getStringExtra("thumbnails"));
            m.setText(data.getStringExtra("text"));
            m.setTime(data.getIntExtra("time", 0));
            m.setImages(data.getStringExtra("images"));
            try{
                // If either string isn't valid JSON, the exception is logged and the moment is
                // still inserted without the remaining lists.
                m.setLikes(Utils.getLikes(new JSONArray(data.getStringExtra("likes"))));
                m.setComments(Utils.getComments(new JSONArray(data.getStringExtra("comments"))));
            }catch (JSONException e){
                e.printStackTrace();
            }

            // The new moment goes to the top of the list and the view scrolls there; it is not
            // written to the cache here.
            moments.add(0, m);
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        } else if (requestCode == VIEW_UNREAD_COMMENTS) {
            if (listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(headerView);
            }
            lastMomentId = 0;
            createFooterView();
            getMoments(true);
        } else if (requestCode == VIEW_COMMENTS && resultCode == Activity.RESULT_OK) {
            boolean deleted = data.getBooleanExtra("deleted", false);
            // The edited moment comes back as Gson JSON and is matched to list entries by moment
            // id.
            Moment toUpdate = new Gson().fromJson(data.getStringExtra("moment"), Moment.class);
            if(deleted){
                for (int i = 0, len = moments.size(); i < len; i++) {
                    if (moments.get(i).getMomentId() == toUpdate.getMomentId()) {
                        moments.remove(i);
                        // Stopping after the first removal matters because len was fixed before
                        // the loop and the indices shift after remove.
                        break;
                    }
                }
            }else{
                // Without a break, every entry with the same id is replaced, and the list size
                // stays the same.
                for (int i = 0, len = moments.size(); i < len; i++) {
                    if (moments.get(i).getMomentId() == toUpdate.getMomentId()) {
                        moments.set(i, toUpdate);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sleeps 10 ms off the UI thread, then closes the pull indicator from onPostExecute on the UI
     * thread.
     */
    private class HideRefreshViewTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            listViewWrapper.onRefreshComplete();
        }
    }
}
