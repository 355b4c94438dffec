/*
 * Lets a user compose a moment of text plus up to nine images and publish it to the server. Images
 * come from the camera or an album picker and are kept, without duplicates, in a thumbnail
 * adapter. A teacher also picks a class from a spinner that a cursor loader fills with bound
 * classes. Publishing without images makes one addMoment request. With images, it first requests
 * an upload signature, creates the moment with the signature's keys, then uploads the files and
 * sends a push message, and a failed upload removes the moment again. On success the server's
 * moment data is saved through MomentsDao and handed back as the activity result before the
 * activity finishes.
 */
package com.vellario.dreamtree.app.activity.moments;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.MomentsDao;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.RequestCode;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.ThumbImageAdapter;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;
import com.vellario.dreamtree.app.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class AddMomentActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Upper bound on attached images. The attach button refuses to open the sheet at this count,
     * the camera loop stops here, and the album picker is told the remaining room, e.g. 9 - 3 = 6.
     */
    final int MAX_IMAGE_COUNT = 9;
    /**
     * Spinner adapter over the bound-class cursor. It is only created on the teacher layout, so it
     * stays null for other users, which is why both loader callbacks check it before use.
     */
    CursorAdapter adapter_;
    /**
     * Absolute path the camera was told to write to. It is cleared before each capture, so a
     * failed file creation leaves it null and onActivityResult adds nothing.
     */
    String currentImageFile_;
    ThumbImageAdapter imageAdapter_;
    HorizontalListView imageList_;
    /**
     * Set by the item long-click listener and read by the context menu's delete action; it is only
     * checked against the upper bound of the adapter there.
     */
    int longClickedImagePosition_;
    EditText content;
    ImageView attach;
    Button publish;
    Spinner classes;
    View divider;
    /**
     * Class id sent with every addMoment call. It stays 0 unless the teacher spinner reports a
     * selection, so on the other layout it is always 0.
     */
    int selectedClassId_ = 0;
    String selectedClassName_ = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Teachers get a layout with a class spinner; other users get one without it, which leaves
        // classes and adapter_ null for the whole life of the activity.
        if (User.isTeacher(this)) {
            setContentView(R.layout.activity_add_moment);
            // The adapter starts with no cursor; onLoadFinished swaps in the loaded one later.
            // Each row shows only class_name.
            adapter_ = new SimpleCursorAdapter(this, R.layout.spinner_item, null,
                    new String[]{"class_name"}, new int[]{R.id.spinner_item}, 0);
            classes = (Spinner) findViewById(R.id.activity_add_moment_classes);
            classes.setAdapter(adapter_);
            classes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Reads id and name from the cursor row at the spinner position rather than
                    // from the row view, so the values follow whichever cursor is currently
                    // swapped in; a null cursor or out-of-range position keeps the previous
                    // selection.
                    Cursor c = adapter_.getCursor();
                    if (c != null && c.moveToPosition(position)) {
                        selectedClassId_ = c.getInt(c.getColumnIndex("class_id"));
                        selectedClassName_ = c.getString(c.getColumnIndex("class_name"));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            setContentView(R.layout.activity_add_moment_headmaster);
        }
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        content = (EditText)findViewById(R.id.activity_add_moment_content);
        attach = (ImageView) findViewById(R.id.activity_add_moment_attach);
        publish = (Button)findViewById(R.id.activity_add_moment_publish);
        divider = findViewById(R.id.activity_add_moment_divider);
        content.setHint("用心分享，成就孩子美好的未来（140字内）");
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSelectedImageCount() >= MAX_IMAGE_COUNT) {
                    Utils.showToast(AddMomentActivity.this, R.string.max_image_selection_reached);
                } else {
                    Utils.showPhotoSheet(AddMomentActivity.this, new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int i) {
                            // Index 0 of the photo sheet starts the camera and index 1 opens the
                            // album picker; any other index does nothing.
                            switch (i) {
                                case 0:
                                    takingPhoto();
                                    break;
                                case 1:
                                    choosingFile();
                                    break;
                            }
                        }
                    });
                }
            }
        });
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isNetworkConnected(AddMomentActivity.this)) {
                    Utils.showToast(AddMomentActivity.this, R.string.no_network);
                    return;
                }
                final Editable text = content.getText();
                // A post is rejected only when the trimmed text is empty and no image is attached.
                // Either one alone is enough, e.g. whitespace-only text with one image passes.
                if (TextUtils.getTrimmedLength(text) <= 0 && imageAdapter_.getCount() == 0) {
                    Utils.showToast(AddMomentActivity.this, R.string.empty_moment_content);
                    return;
                }
                // The non-cancelable dialog plus the disabled button stop a second publish while
                // requests run. Each failure callback in this listener re-enables the button and
                // dismisses the dialog.
                final ProgressDialog dialog = new ProgressDialog(AddMomentActivity.this);
                dialog.setMessage(getString(R.string.uploading));
                dialog.setCancelable(false);
                dialog.show();
                publish.setEnabled(false);
                if (imageAdapter_.getCount() == 0) {
                    User.addMoment(AddMomentActivity.this, selectedClassId_, text.toString(), new ArrayList<String>(), new RequestCompletedListener() {
                        @Override
                        public void onSucceed(final JSONObject response) {
                            dialog.dismiss();
                            // Saving to the local database runs on a background thread; the push
                            // message and the result are set right after without waiting for it.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    store(response.optJSONObject("data"));
                                }
                            });
                            // Notifies the user's moments channel, with the moment text as the
                            // alert, once the server has accepted the moment.
                            JSONObject data = new PushMessage.Builder()
                                    .action("com.vellario.dreamtree.app.MOMENTS")
                                    .userId(LocalStorage.userId(AddMomentActivity.this))
                                    .alert(text.toString()).build().toJSONObject();
                            PushMessage.send(MessageChannel.moments(LocalStorage.userId(AddMomentActivity.this)), data);
                            // An empty imagesBody makes setUpResult take thumbnails and images
                            // from the server response instead of from local paths.
                            setUpResult(response.optJSONObject("data"), "");
                            finish();
                        }

                        @Override
                        public void onFail(JSONObject response) {
                            publish.setEnabled(true);
                            // Shows the server's message field when present, otherwise the local
                            // add-failure string.
                            Utils.showToast(AddMomentActivity.this, response.optString("message",
                                    AddMomentActivity.this.getString(R.string.failed_to_add_moment)));
                            dialog.dismiss();
                        }
                    });
                } else {
                    // With images, the server is first asked for a signature covering this many
                    // files under "moments". Its keys go to addMoment, so the moment is created
                    // referencing the files before they are uploaded.
                    User.signature(AddMomentActivity.this, "moments", imageAdapter_.getCount(), new RequestCompletedListener() {
                        @Override
                        public void onSucceed(JSONObject response) {
                            final Signature signature = new Signature(response.optJSONObject("data"));
                            User.addMoment(AddMomentActivity.this, selectedClassId_, text.toString(), signature.keys(), new RequestCompletedListener() {
                                @Override
                                public void onSucceed(final JSONObject response) {
                                    dialog.dismiss();
                                    // Captured here so the upload failure handler can remove this
                                    // exact moment.
                                    final int momentID = response.optJSONObject("data").optInt("moment_id");
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            store(response.optJSONObject("data"));
                                            // Joins the local image paths with commas and no
                                            // trailing comma: for [a, b, c] the loop yields
                                            // "a,b,c". The result therefore carries local file
                                            // paths, not server URLs.
                                            ArrayList<String> images = imageAdapter_.getItems();
                                            String imagesBody = "";
                                            for (int i = 0; i < images.size(); i++) {
                                                if (i == images.size() - 1) {
                                                    imagesBody += images.get(i);
                                                } else {
                                                    imagesBody += images.get(i)+",";
                                                }
                                            }
                                            setUpResult(response.optJSONObject("data"), imagesBody);
                                            // Called from the background runnable unconditionally,
                                            // so finishing does not depend on how the upload below
                                            // turns out.
                                            finish();
                                        }
                                    });
                                    Utils.showToast(AddMomentActivity.this, R.string.images_uploading);
                                    // The upload uses the same signature whose keys were given to
                                    // addMoment and the same ordered list of paths that were
                                    // counted for it.
                                    Utils.UploadFilesTask task = new Utils.UploadFilesTask(signature, imageAdapter_.getItems(), new Utils.UploadFilesTask.UploadCompletedListener() {
                                        @Override
                                        public void onSucceed() {
                                            dialog.dismiss();
                                            // On this path the push is sent only after the files
                                            // are uploaded, unlike the text-only path where it
                                            // follows addMoment directly.
                                            JSONObject data = new PushMessage.Builder()
                                                    .action("com.vellario.dreamtree.app.MOMENTS")
                                                    .userId(LocalStorage.userId(AddMomentActivity.this))
                                                    .alert(text.toString()).build().toJSONObject();
                                            PushMessage.send(MessageChannel.moments(LocalStorage.userId(AddMomentActivity.this)), data);
                                            Utils.showToast(AddMomentActivity.this, R.string.images_upload_success);
                                        }

                                        @Override
                                        public void onFail() {
                                            publish.setEnabled(true);
                                            // Roll back the moment locally and on the server
                                            MomentsDao dao = new MomentsDao(AddMomentActivity.this);
                                            dao.deleteById(momentID);
                                            // The server-side delete reports nothing back: both
                                            // callbacks are empty and any exception is swallowed,
                                            // so the user only sees the upload failure toast.
                                            try {
                                                User.deleteMoment(AddMomentActivity.this, momentID, new RequestCompletedListener() {
                                                    @Override
                                                    public void onSucceed(JSONObject response) {

                                                    }

                                                    @Override
                                                    public void onFail(JSONObject response) {

                                                    }
                                                });
                                            } catch (Exception e) {

                                            }
                                            Utils.showToast(AddMomentActivity.this, R.string.failed_to_upload_files);
                                            dialog.dismiss();
                                        }
                                    });
                                    task.run();
                                }

                                @Override
                                public void onFail(JSONObject response) {
                                    publish.setEnabled(true);
                                    Utils.showToast(AddMomentActivity.this, response.optString("message",
                                            AddMomentActivity.this.getString(R.string.failed_to_add_moment)));
                                    dialog.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onFail(JSONObject response) {
                            publish.setEnabled(true);
                            // The signature failed, so nothing has been created on the server yet;
                            // only the button, toast and dialog need restoring.
                            Utils.showToast(AddMomentActivity.this, response.optString("message",
                                    AddMomentActivity.this.getString(R.string.failed_to_get_signatures)));
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        // The publish and attach listeners reference imageAdapter_ before this line, but they can
        // only run after onCreate returns, by which time it is set.
        imageAdapter_ = new ThumbImageAdapter(this, R.layout.thumb_image_item, new ArrayList<String>());
        imageList_ = (HorizontalListView)findViewById(R.id.activity_add_moment_images);
        imageList_.setAdapter(imageAdapter_);
        imageList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(AddMomentActivity.this, ImageViewActivity.class);
                // The viewer receives the whole path list under the ACTION_VIEW key and starts at
                // the tapped index.
                intent.putStringArrayListExtra(Intent.ACTION_VIEW, imageAdapter_.getItems());
                intent.putExtra("default_position", i);
                AddMomentActivity.this.startActivity(intent);
            }
        });
        // Registration makes a long press on the list build its menu in onCreateContextMenu.
        registerForContextMenu(imageList_);
        imageList_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                longClickedImagePosition_ = i;
                return true;
            }
        });

        // The loader starts for every user; on the non-teacher layout its cursor is dropped
        // because adapter_ is null.
        getLoaderManager().initLoader(LoaderIdentifier.BOUND_CLASS_OF_TEACHER, null, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.add_homework_thumb_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_homework_thumb_list_delete:
                // Guards against a position recorded before the list shrank; only the upper bound
                // is checked.
                if (longClickedImagePosition_ < imageAdapter_.getCount()) {
                    imageAdapter_.remove(imageAdapter_.getItem(longClickedImagePosition_));
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1: photo taken with the camera, 4: images picked from the album
        if (requestCode == RequestCode.IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Null here means the target file could not be created. The broadcast asks the media
            // scanner to index the new photo before it is attached.
            if (currentImageFile_ != null) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentImageFile_))));
                addImage(currentImageFile_);
            }
            // After each successful shot the camera reopens until nine images are attached;
            // cancelling the camera returns a result other than RESULT_OK, which ends the loop.
            if (getSelectedImageCount() < MAX_IMAGE_COUNT) {
                takingPhoto();
            }
        } else if (requestCode == RequestCode.MULTIPLE_PICK && resultCode == RESULT_OK) {
            // The picker returns file paths under "selected_images"; each goes through addImage,
            // so paths already attached are skipped.
            ArrayList<String> images = intent.getStringArrayListExtra("selected_images");
            for (int i = 0, l = images.size(); i < l; i++) {
                addImage(images.get(i));
            }
        }
    }

    private void addImage(String imagePath) {
        // Removes duplicates by path, so choosing the same photo twice keeps one entry and the
        // count used for the nine-image limit stays accurate.
        if (!imageAdapter_.hasItem(imagePath)) {
            imageAdapter_.add(imagePath);
        }
    }

    /**
     * Creates the target file first; if creation returns null or throws IOException it shows a
     * toast and returns without starting the camera, leaving currentImageFile_ null.
     */
    private void takingPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            currentImageFile_ = null;
            File file = Utils.createImageFile(this);
            if (file == null) {
                Utils.showToast(this, R.string.failed_to_create_file);
                return;
            }
            // EXTRA_OUTPUT makes the camera write the full image to this file. The path is kept in
            // a field because the result intent is not read for it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            currentImageFile_ = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showToast(this, R.string.failed_to_create_file);
            return;
        }
        startActivityForResult(intent, RequestCode.IMAGE_CAPTURE);
    }

    private void choosingFile() {
        Intent intent = new Intent(this, AlbumListActivity.class);
        // Tells the picker how many more it may select, e.g. with 4 attached it may pick 5.
        intent.putExtra("max_selectable_image_count", MAX_IMAGE_COUNT - getSelectedImageCount());
        startActivityForResult(intent, RequestCode.MULTIPLE_PICK);
    }

    private int getSelectedImageCount() {
        return imageAdapter_.getCount();
    }

    /**
     * Copies the server's moment fields into a Moment and saves it through MomentsDao. The opt
     * getters give 0 or an empty string for missing fields, and likes and comments are built from
     * their JSON arrays by Utils helpers. Both publish paths call this on a background thread.
     */
    private void store(JSONObject item) {
        MomentsDao dao = new MomentsDao(this);
        Moment m = new Moment(item.optInt("user_id"));
        m.setAvatar(item.optString("avatar"));
        m.setName(item.optString("user_name"));
        m.setMomentId(item.optInt("moment_id"));
        m.setThumbnails(item.optString("thumbnails"));
        m.setText(item.optString("text"));
        m.setTime(item.optInt("time"));
        m.setImages(item.optString("images"));
        m.setLikes(Utils.getLikes(item.optJSONArray("likes")));
        m.setComments(Utils.getComments(item.optJSONArray("comments")));
        dao.save(m);
    }

    /**
     * Returns the new moment to the starting activity as RESULT_OK extras. Likes and comments
     * travel as JSON text, and the other fields keep the server's names.
     */
    private void setUpResult(JSONObject item, String imagesBody) {
        Intent intent = new Intent();
        intent.putExtra("user_id", item.optInt("user_id"));
        intent.putExtra("avatar", item.optString("avatar"));
        intent.putExtra("user_name", item.optString("user_name"));
        intent.putExtra("moment_id", item.optInt("moment_id"));
        intent.putExtra("text", item.optString("text"));
        intent.putExtra("time", item.optInt("time"));
        intent.putExtra("likes", item.optJSONArray("likes").toString());
        intent.putExtra("comments", item.optJSONArray("comments").toString());
        // A non-empty imagesBody supplies the same comma-joined local paths as both thumbnails and
        // images; otherwise the server's values are used.
        if (!"".equals(imagesBody)) {
            intent.putExtra("thumbnails", imagesBody);
            intent.putExtra("images", imagesBody);
        } else {
            intent.putExtra("thumbnails", item.optString("thumbnails"));
            intent.putExtra("images", item.optString("images"));
        }
        setResult(RESULT_OK, intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The class spinner listener reads class_id and class_name from these columns; role is
        // loaded as well.
        String[] projection = new String[]{BaseColumns._ID, "class_id", "class_name", "role"};
        return new CursorLoader(this, BoundClassProvider.CONTENT_URI,
                projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Only the bound-class loader is handled; the null check covers the non-teacher layout,
        // where no spinner adapter exists.
        switch (loader.getId()) {
            case LoaderIdentifier.BOUND_CLASS_OF_TEACHER:
                if (adapter_ != null) {
                    adapter_.swapCursor(c);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the loader's cursor when the loader resets, so the
        // spinner no longer reads from it.
        if (adapter_ != null) {
            adapter_.swapCursor(null);
        }
    }
}
