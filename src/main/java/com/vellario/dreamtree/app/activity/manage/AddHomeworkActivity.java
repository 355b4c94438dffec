/*
 * Lets the user write a homework entry with text, attached images and a target class, then publish
 * it. The class spinner is fed by a cursor loader over the bound-class provider, and its selection
 * is kept in two fields. Images come from repeated camera captures or an album picker and are held
 * as file paths in the thumbnail adapter, which is the only record of how many are attached.
 * Publishing either posts the text directly or first gets an upload signature sized to the image
 * count, uploads the files and posts with the signature's keys. On success it stores a local
 * homework row off the main thread, pushes an alert to the class's homework channel and closes the
 * screen.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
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
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.RequestCode;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.ThumbImageAdapter;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.provider.HomeworkProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;
import com.vellario.dreamtree.app.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddHomeworkActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Limit on attached images, counted from the thumbnail adapter. The attach button checks it
     * before opening the photo sheet, and onActivityResult checks it before starting another
     * capture. It also tells the album picker how many more images it may return: with 3 attached,
     * the picker is offered 9 - 3 = 6.
     */
    final int MAX_IMAGE_COUNT = 9;

    EditText content;
    ImageView attach;
    Button publish;

    Spinner classes;
    /**
     * Cursor adapter for the spinner. It is created with no cursor and gets one only in
     * onLoadFinished, so the spinner stays empty until the loader delivers.
     */
    CursorAdapter adapter_;

    HorizontalListView imageList_;
    ThumbImageAdapter imageAdapter_;
    /**
     * Written by the long-click listener and read by the context-menu delete. Images can be added
     * or removed in between, which is why the delete checks it against the current count.
     */
    int longClickedImagePosition_;

    /**
     * Absolute path of the file handed to the camera as its output. It is cleared before each
     * capture attempt, so a failed file creation leaves it null and no image is added when the
     * camera returns.
     */
    String currentImageFile_;

    /**
     * Class id and name of the current spinner row, used by the publish request, the push channel
     * and the stored row. They stay 0 and empty until a row is selected.
     */
    int selectedClassId_ = 0;
    String selectedClassName_ = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_homework);

        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        content = (EditText) findViewById(R.id.activity_add_homework_content);
        attach = (ImageView) findViewById(R.id.activity_add_homework_attach);
        publish = (Button) findViewById(R.id.activity_add_homework_publish);

        classes = (Spinner) findViewById(R.id.activity_add_homework_classes);
        adapter_ = new SimpleCursorAdapter(AddHomeworkActivity.this, R.layout.spinner_item, null, new String[]{"class_name"}, new int[]{R.id.spinner_item}, 0);
        classes.setAdapter(adapter_);
        classes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The row is read from the adapter's cursor because the spinner item only shows
                // the name. moveToPosition also guards against a cursor that is null or was
                // swapped out.
                Cursor cursor = adapter_.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    selectedClassId_ = cursor.getInt( cursor.getColumnIndex("class_id"));
                    selectedClassName_ = cursor.getString( cursor.getColumnIndex("class_name"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once 9 images are attached, a tap only shows the limit toast.
                if (getSelectedImageCount() >= MAX_IMAGE_COUNT) {
                    Utils.showToast(AddHomeworkActivity.this, R.string.max_image_selection_reached);
                } else {
                    Utils.showPhotoSheet(AddHomeworkActivity.this, new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int i) {
                            // Indexes 0 and 1 are the sheet's two options as labelled below; any
                            // other index does nothing.
                            switch (i) {
                                case 0: // take a photo
                                    takingPhoto();
                                    break;
                                case 1: // choose from phone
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
                // Checks run in order: network first, then text. The trimmed length makes
                // whitespace-only text count as empty, e.g. "   " trims to length 0.
                if (!Utils.isNetworkConnected(AddHomeworkActivity.this)) {
                    Utils.showToast(AddHomeworkActivity.this, R.string.no_network);
                } else {
                    final Editable contentDescription = content.getText();
                    if (TextUtils.getTrimmedLength(contentDescription) <= 0) {
                        Utils.showToast(AddHomeworkActivity.this, R.string.empty_homework_content);
                    } else {
                        // The dialog can't be cancelled and the button is disabled, so a second
                        // publish can't start while requests are running. Each success and failure
                        // callback below enables the button again and dismisses the dialog.
                        final ProgressDialog dialog = new ProgressDialog(AddHomeworkActivity.this);
                        dialog.setMessage(getString(R.string.uploading));
                        dialog.setCancelable(false);
                        dialog.show();

                        publish.setEnabled(false);

                        // upload
                        if (imageAdapter_.getCount() == 0) {
                            // With no images there is nothing to sign or upload, so the homework
                            // is posted at once with an empty key list.
                            User.addHomework(AddHomeworkActivity.this, selectedClassId_, contentDescription.toString(), new ArrayList<String>(), new RequestCompletedListener() {
                                @Override
                                public void onSucceed(final JSONObject response) {
                                    publish.setEnabled(true);

                                    // Shows the server's message, or operation_failed when the
                                    // response has none.
                                    Utils.showToast(AddHomeworkActivity.this, response.optString("message", getString(R.string.operation_failed)));
                                    dialog.dismiss();

                                    // 保存到数据库
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A response without a "data" object throws
                                                // JSONException here. It is only logged, so no row
                                                // is stored, but the screen still closes.
                                                store(response.getJSONObject("data"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // 发送消息通知班级内其他成员
                                    PushMessage msg = new PushMessage.Builder()
                                            .action("com.vellario.dreamtree.app.HOMEWORK")
                                            .userId( LocalStorage.userId(AddHomeworkActivity.this))
                                            .alert( contentDescription.toString())
                                            .build();
                                    // The channel is derived from the selected class id. The alert
                                    // carries the homework text and the sender's user id.
                                    PushMessage.send( MessageChannel.homework( selectedClassId_ ), msg.toJSONObject());

                                    // Runs right after store is scheduled, without waiting for the
                                    // background insert to finish.
                                    AddHomeworkActivity.this.finish();
                                }

                                @Override
                                public void onFail(JSONObject response) {
                                    publish.setEnabled(true);

                                    Utils.showToast(AddHomeworkActivity.this, response.optString("message", getString(R.string.operation_failed)));
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // With images, the server first issues a signature for that many files
                            // under the "homework" type. The later post refers to the uploaded
                            // files by the signature's keys, not by local paths.
                            User.signature(AddHomeworkActivity.this, "homework", imageAdapter_.getCount(), new RequestCompletedListener() {
                                @Override
                                public void onSucceed(JSONObject response) {
                                    final Signature signature = new Signature(response.optJSONObject("data"));
                                    // getItems gives the local paths in thumbnail order, and they
                                    // are uploaded under the signature just received.
                                    Utils.UploadFilesTask uploadTask = new Utils.UploadFilesTask(signature, imageAdapter_.getItems(), new Utils.UploadFilesTask.UploadCompletedListener() {
                                        @Override
                                        public void onSucceed() {
                                            // Runs only after every file upload has reported
                                            // success. It reuses the text captured when publish
                                            // was tapped.
                                            User.addHomework(AddHomeworkActivity.this, selectedClassId_, contentDescription.toString(), signature.keys(), new RequestCompletedListener() {
                                                @Override
                                                public void onSucceed(final JSONObject response) {
                                                    publish.setEnabled(true);
                                                    dialog.dismiss();

                                                    // 保存到数据库
                                                    AsyncTask.execute(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Same background store as the path without images,
                                                                // using the response's "data" object.
                                                                store(response.getJSONObject("data"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    // 发送消息通知班级内其他成员
                                                    PushMessage msg = new PushMessage.Builder()
                                                            .action("com.vellario.dreamtree.app.HOMEWORK")
                                                            .userId( LocalStorage.userId( AddHomeworkActivity.this ))
                                                            .alert( contentDescription.toString())
                                                            .build();
                                                    // Same push as the path without images, sent to the
                                                    // selected class's homework channel.
                                                    PushMessage.send( MessageChannel.homework( selectedClassId_ ), msg.toJSONObject());

                                                    // finish this activity
                                                    AddHomeworkActivity.this.finish();
                                                }

                                                @Override
                                                public void onFail(JSONObject response) {
                                                    publish.setEnabled(true);

                                                    Utils.showToast(AddHomeworkActivity.this, response.optString("message", getString(R.string.operation_failed)));
                                                    dialog.dismiss();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFail() {
                                            // An upload failure stops the flow before the homework
                                            // post, so nothing is sent to the server's homework
                                            // list.
                                            publish.setEnabled(true);

                                            Utils.showToast(AddHomeworkActivity.this, R.string.failed_to_upload_files);
                                            dialog.dismiss();
                                        }
                                    });
                                    // Starts the upload. Its listener drives the rest of the flow,
                                    // either posting the homework or reporting the failure.
                                    uploadTask.run();
                                }

                                @Override
                                public void onFail(JSONObject response) {
                                    publish.setEnabled(true);

                                    // Here the fallback text is failed_to_get_signatures, because
                                    // the failure came from the signature request.
                                    Utils.showToast(AddHomeworkActivity.this, response.optString("message", getString(R.string.failed_to_get_signatures)));
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        });

        // The attach and publish listeners read imageAdapter_ only when clicked, so creating it
        // after they are registered is enough.
        imageAdapter_ = new ThumbImageAdapter(this, R.layout.thumb_image_item, new ArrayList<String>());
        imageList_ = (HorizontalListView) findViewById(R.id.activity_add_homework_images);
        imageList_.setAdapter(imageAdapter_);
        imageList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(AddHomeworkActivity.this, ImageViewActivity.class);
                // Passes every attached path and the tapped index, so the viewer opens on the
                // tapped image and can page through the rest.
                intent.putStringArrayListExtra(Intent.ACTION_VIEW, imageAdapter_.getItems());
                intent.putExtra("default_position", position);
                startActivity(intent);
            }
        });

        registerForContextMenu(imageList_);
        imageList_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only records the position; the delete itself happens in onContextItemSelected.
                longClickedImagePosition_ = position;
                return true;
            }
        });

        // The id must match the case in onLoadFinished, which ignores cursors from any other
        // loader id.
        getLoaderManager().initLoader(LoaderIdentifier.BOUND_CLASS_OF_TEACHER, null, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The menu is the same for every thumbnail. Which image it acts on comes from
        // longClickedImagePosition_, not from menuInfo.
        inflater.inflate(R.menu.add_homework_thumb_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_add_homework_thumb_list_delete:
                // Guards against a stale position, e.g. a position of 4 when only 3 images remain.
                if (longClickedImagePosition_ < imageAdapter_.getCount()) {
                    imageAdapter_.remove(imageAdapter_.getItem(longClickedImagePosition_));
                }
                break;
            default:
                // Items other than delete go to the default handling, and its result is returned.
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {
                "_id",
                "class_id",
                "class_name",
                "role"
        };
        // _id is included because CursorAdapter needs that column. With no selection, every
        // bound-class row is loaded.
        return new CursorLoader(this, BoundClassProvider.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LoaderIdentifier.BOUND_CLASS_OF_TEACHER:
                // The swapped-in cursor's rows become the spinner items. The selection listener
                // then fills the selected class fields from them.
                adapter_.swapCursor(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it doesn't keep using the loader's old cursor after a
        // reset.
        adapter_.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCode.IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if (currentImageFile_ != null) {
                // Asks the media scanner to index the new photo, so it shows up in media queries
                // such as the album picker.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentImageFile_))));
                addImage(currentImageFile_);
            }

            // Each successful capture starts the camera again until the limit is reached. A
            // cancelled capture ends the loop, because this branch requires RESULT_OK.
            if (getSelectedImageCount() < MAX_IMAGE_COUNT) {
                takingPhoto();  // continue to take picture
            }

        } else if (requestCode == RequestCode.MULTIPLE_PICK && resultCode == RESULT_OK) {
            // The picker returns paths under "selected_images". Any path already attached is
            // skipped by addImage.
            ArrayList<String> selectedItems = data.getStringArrayListExtra("selected_images");
            int count = selectedItems.size();
            for (int i=0;i<count;++i) {
                addImage(selectedItems.get(i));
            }
        }
    }

    private void addImage(String imagePath) {
        // Deduplicates by path, so picking an already attached image twice leaves one thumbnail.
        if (imageAdapter_.hasItem(imagePath) == false) {
            imageAdapter_.add(imagePath);
        }
    }

    private void takingPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            currentImageFile_ = null;
            // File creation can fail by returning null or by throwing. Both show the same toast
            // and return before the camera starts.
            File photoFile = Utils.createImageFile(this);
            if (photoFile == null) {
                Utils.showToast(this, R.string.failed_to_create_file);
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            // Recorded only after the output extra is set, so a non-null path always matches the
            // file the camera was told to write.
            currentImageFile_ = photoFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showToast(this, R.string.failed_to_create_file);
            return;
        }
        startActivityForResult(intent, RequestCode.IMAGE_CAPTURE);
    }

    private void choosingFile() {
        Intent intent = new Intent(AddHomeworkActivity.this, AlbumListActivity.class);
        // Offers only the remaining slots, e.g. 9 - 7 = 2 when seven images are attached.
        intent.putExtra("max_selectable_image_count", MAX_IMAGE_COUNT - getSelectedImageCount());
        startActivityForResult(intent, RequestCode.MULTIPLE_PICK);
    }

    private int getSelectedImageCount() {
        // The thumbnail adapter is the only store of attached paths, so its count is the selected
        // image count.
        return imageAdapter_.getCount();
    }

    /**
     * Builds the local row from three sources. The text is read from the field when this runs on
     * the background thread. The image list and homework id come from the server's data object,
     * with optString giving an empty string if a key is missing. The class, user id and a local
     * timestamp come from the device.
     */
    private void store( JSONObject data ) {
        ContentValues values = new ContentValues();
        values.put( "content", content.getText().toString() );
        values.put( "images", data.optString( "images" ));
        values.put( "time", Utils.currentTimestamp());
        values.put( "class_id", selectedClassId_ );
        values.put( "homework_id", data.optString( "homework_id" ));
        values.put( "user_id", LocalStorage.userId( this ));
        values.put( "class_name", selectedClassName_ );
        // Goes through the content resolver, so the row reaches the homework provider's URI and
        // any loaders observing it.
        getContentResolver().insert(HomeworkProvider.CONTENT_URI, values);
    }
}
