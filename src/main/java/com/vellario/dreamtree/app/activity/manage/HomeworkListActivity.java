/*
 * Shows the homework list from a local content provider. On start and on pull-to-refresh it
 * fetches homework from the server, clears the provider's rows, stores the response and starts a
 * cursor loader whose cursor feeds the list adapter. A click or long click reads that row's
 * homework id and author id from the adapter's cursor into two fields. The detail intent, the
 * context-menu handler and isOwner all read those fields. From the context menu the author can
 * delete the homework, first on the server and then locally, and other users can open a complaint
 * screen.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.ComplaintActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.HomeworkCursorAdapter;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.model.Homework;
import com.vellario.dreamtree.app.provider.ChildProvider;
import com.vellario.dreamtree.app.provider.HomeworkProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import org.json.JSONObject;

public class HomeworkListActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    PullToRefreshListView listViewWrapper;
    ListView listView;
    SimpleCursorAdapter homeworkAdapter_;
    /**
     * Homework id and author id of the row last clicked or long-clicked. Both stay 0 until a row
     * is selected.
     */
    int selectedHomeworkId_ ;
    int authorId_;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_homework_list);
        // Every user first gets the back-only header. For teachers it is then replaced by a header
        // with an add button, and other users get the back header set again.
        Utils.setCustomViewWithBack(this,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(User.isTeacher(this)){
            Utils.setCustomViewWithImageAndBack(this, new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // A teacher can only add homework once a class is bound; before that a toast
                    // explains the binding requirement.
                    if(!LocalStorage.hasBoundClass(HomeworkListActivity.this)){
                        Utils.showToast(HomeworkListActivity.this,R.string.binding);
                    }else
                    {
                        startActivity(new Intent(HomeworkListActivity.this, AddHomeworkActivity.class));
                    }
                }
            });
        }else{
            Utils.setCustomViewWithBack(this,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
        }

        listViewWrapper = (PullToRefreshListView)findViewById(R.id.activity_homework_list);
        // A pull-to-refresh fetches again without the progress dialog. When offline it closes the
        // pull indicator through HideRefreshViewTask, whose onPostExecute calls onRefreshComplete
        // on the main thread.
        listViewWrapper.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(Utils.isNetworkConnected(HomeworkListActivity.this)){
                    getHomework(false);
                }else {
                    Utils.showToast(HomeworkListActivity.this, R.string.no_network);
                    new HideRefreshViewTask().execute();
                }
            }
        });
        listView = listViewWrapper.getRefreshableView();
        String emptyPrompt ;
        if(User.isTeacher(this)){
            emptyPrompt = getString(R.string.prompt_empty_homework_teacher);

        }else{
            emptyPrompt = getString(R.string.prompt_empty_homework_parent);

        }
        // The empty view's prompt depends on the role: teachers and parents get different strings.
        listView.setEmptyView(Utils.createEmptyView(this,listView,emptyPrompt));

        // These columns bind in order to the three view ids passed to the adapter. The adapter
        // starts with a null cursor until onLoadFinished swaps one in.
        String[] from = new String[] {
                "content",
                "time",
                "class_name"
        };


        homeworkAdapter_ = new HomeworkCursorAdapter(this,R.layout.homework_all_list_item,null,from,new int[]{R.id.homework_all_list_item_content,R.id.homework_all_list_item_time,R.id.homework_all_list_item_class_name},0);
         listView.setAdapter(homeworkAdapter_);

        // Registering the list lets a long press open the menu that onCreateContextMenu inflates,
        // after the long-click listener below returns false.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Example: tapping the first homework gives position 1, which maps to cursor row
                // 0.
                Cursor c = homeworkAdapter_.getCursor();
                // position 0 is taken by the pull-to-refresh header
                if (c != null && c.moveToPosition(position - 1)) {
                    selectedHomeworkId_ = c.getInt(c.getColumnIndex("homework_id"));
                    Log.d("ss1",""+selectedHomeworkId_);
                    authorId_ = c.getInt(c.getColumnIndex("user_id"));
                }
                // The intent is built even when the cursor lookup fails, and then it carries the
                // ids from the previous selection. The adapter passes the row's _id as id; it is
                // appended to the provider URI, and the result is stored under the provider URI
                // string as key.
                Intent intent = new Intent(HomeworkListActivity.this,HomeworkDetailActivity.class);
                Uri contentUri = Uri.withAppendedPath(HomeworkProvider.CONTENT_URI, Long.toString(id));
                intent.putExtra(HomeworkProvider.CONTENT_URI.toString(), contentUri.toString());
                intent.putExtra("selectedHomeworkId", selectedHomeworkId_);
                intent.putExtra("authorId", authorId_);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // As in the click handler, position 0 is the header row. Returning false lets the
                // long click go on to the registered context menu.
                Cursor c = homeworkAdapter_.getCursor();
                if (c != null && c.moveToPosition(position - 1)) {
                    selectedHomeworkId_ = c.getInt(c.getColumnIndex("homework_id"));
                    Log.d("ss1",""+selectedHomeworkId_);
                    authorId_ = c.getInt(c.getColumnIndex("user_id"));
                }
                return false;
            }
        });

        // The first load shows the progress dialog. When offline no loader is started, so the
        // adapter keeps a null cursor and the empty view shows.
        if(Utils.isNetworkConnected(this)){
            getHomework(true);
        }else {
            Utils.showToast(this,R.string.no_network);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.context_complain, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_delete:
                // Only the author may delete. Ownership is checked against authorId_ from the last
                // long click.
                if(!isOwner()){
                    Utils.showToast(this,R.string.delete_self_only);
                    break;
                }
                if(Utils.isNetworkConnected(this)){
                    final ProgressDialog dialog = Utils.createProgressDialog(this);
                    dialog.show();
                    // The local row is deleted by homework_id only after the server confirms. A
                    // zero delete count is logged as an error, and the dialog is dismissed on
                    // every outcome.
                    User.deleteHomework(this,selectedHomeworkId_, new RequestCompletedListener() {
                        @Override
                        public void onSucceed(JSONObject result) {
                            String selection = "homework_id = ?";
                            String[] selectionArgs = new String[]{
                                    Integer.toString(selectedHomeworkId_)
                            };
                            int updateCount = getContentResolver().delete(HomeworkProvider.CONTENT_URI, selection, selectionArgs);
                            if(updateCount <= 0 ){
                                Utils.error("Deleting homework failed.");
                            }
                            dialog.dismiss();

                        }

                        @Override
                        public void onFail(JSONObject error) {
                            Utils.showToast(HomeworkListActivity.this, error.optString("message", getString(R.string.operation_failed)));
                            dialog.dismiss();
                        }
                    });
                }else{
                    Utils.showToast(this,R.string.no_network);
                    break;
                }
                break;
            case R.id.action_complain:
                // Complaints are only allowed about other users' homework; for one's own,
                // returning false reports the item as not handled. The complaint screen gets the
                // homework type constant and the selected id.
                if(isOwner()){
                    Utils.showToast(this,R.string.complain_others_only);
                    return false;
                }
                Intent homeworkIntent = new Intent(this, ComplaintActivity.class);
                homeworkIntent.putExtra("message_type", Complaint.HOMEWORK);
                homeworkIntent.putExtra("message_id", selectedHomeworkId_);
                startActivity(homeworkIntent);
                break;
            default:
                return false;
        }
        return true;
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Two loader ids are handled and any other id returns null. Homework is sorted newest
        // first by time, and the avatar loader reads only _id and avatar from the child provider.
        if(id == LoaderIdentifier.HOMEWORK) {
            String[] projection = new String[] {
                    "_id",
                    "homework_id",
                    "user_id",
                    "content",
                    "time",
                    "class_name"
            };

            cursorLoader =  new CursorLoader(this, HomeworkProvider.CONTENT_URI, projection, null, null, "time DESC");
        }else if (id == LoaderIdentifier.CHILDREN_AVATAR) {
            String[] projection = new String[] {
                    "_id",
                    "avatar"
            };

            cursorLoader = new CursorLoader(this, ChildProvider.CONTENT_URI, projection, null, null, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the homework loader's cursor goes to the adapter. The cursor from any other loader
        // is ignored here.
        if(loader.getId() == LoaderIdentifier.HOMEWORK) {

            homeworkAdapter_.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == LoaderIdentifier.HOMEWORK) {
            // On reset the adapter drops its cursor so it no longer reads from one the loader is
            // releasing.
            homeworkAdapter_.swapCursor(null);
        }
    }

    /**
     * isShow controls only whether the dialog is shown; it is dismissed after success or failure
     * either way. On success the whole local homework table is cleared before the response's data
     * array goes to Homework.addIfNotExist, so rows from earlier fetches don't remain.
     */
    private void getHomework(boolean isShow){
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        if(isShow){
            dialog.show();
        }
        User.getHomework(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                getContentResolver().delete(HomeworkProvider.CONTENT_URI,null,null);
                Homework.addIfNotExist(HomeworkListActivity.this, result.optJSONArray("data"));
                // initLoader creates the homework loader on the first successful fetch. On later
                // calls it reuses the existing loader instead of restarting it.
                getLoaderManager().initLoader(LoaderIdentifier.HOMEWORK, null, HomeworkListActivity.this);
                dialog.dismiss();
                listViewWrapper.onRefreshComplete();
            }

            @Override
            public void onFail(JSONObject error) {
                Utils.error("Get child attendance  failed: " + error.toString());
                dialog.dismiss();
                listViewWrapper.onRefreshComplete();
            }
        });
    }

    /**
     * Sleeps about 10 ms off the main thread, then completes the pull-to-refresh in onPostExecute
     * on the main thread.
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
        public void onPostExecute(Void json) {

            listViewWrapper.onRefreshComplete();

        }
    }

    /**
     * With no row selected, authorId_ is 0, so this compares the stored user id against 0.
     */
    private boolean isOwner(){
        return LocalStorage.userId(this) == authorId_;
    }
}
