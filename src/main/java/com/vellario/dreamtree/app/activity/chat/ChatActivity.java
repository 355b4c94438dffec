/*
 * A one-to-one chat screen. It takes the peer id from the intent, shows the locally stored
 * messages between the signed-in user and that peer through a CursorLoader over ChatProvider, and
 * pulls new chats from the server when the network is up. Outgoing text goes through
 * User.sendMessage. On success the message is stored with Chat.add, mirrored to the peer as an
 * AVMessage over the session watching targets_, and announced by a push on the peer's chats
 * channel. Images are queued in images_ from the camera or the album picker, and each is uploaded
 * under a fresh signature, then sent as a message carrying the uploaded key.
 */
package com.vellario.dreamtree.app.activity.chat;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.RequestCode;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.ChatAdapter;
import com.vellario.dreamtree.app.model.Chat;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.ChatProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.Badge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    static boolean isRunning_ = false;

    ListView listView;
    ChatAdapter adapter_;

    /**
     * This screen's peer, from the intent's "target_user"; each chat screen keeps its own.
     */
    int targetUser_;
    /**
     * Equals the started chat screen's targetUser_. onStop sets it to 0, so target()
     * reports 0 when no chat is visible.
     */
    static int notificationUser_;
    /**
     * Numeric id of the signed-in user, used as the sender in the chat query and in every outgoing
     * message.
     */
    int sender_;
    /**
     * String id of the signed-in user, used to get the session and as the from-peer of each
     * AVMessage.
     */
    String selfId_;
    /**
     * Obtained in onCreate for selfId_, it watches the peer in targets_ and carries the AVMessage
     * copies of sent messages.
     */
    Session session_;
    EditText message;
    ImageView takePicture_;
    ImageView chooseFile_;
    Button sendText;
    ImageView addImage_;
    RelativeLayout chooseImageContainer_;

    /**
     * Cap on images per pick: the album picker is offered this many slots minus the images already
     * queued.
     */
    final int MAX_IMAGE_COUNT = 9;

    /**
     * Holds exactly one entry, the peer id as a string. It is passed to watchPeers, unwatchPeers
     * and setToPeerIds.
     */
    ArrayList<String> targets_ = new ArrayList<>();
    /**
     * Image paths waiting to be sent, without duplicates (see addImage). Tapping the text field or
     * running sendImages empties it.
     */
    ArrayList<String> images_ = new ArrayList<>();
    /**
     * Absolute path of the file the camera was told to write into, read back in onActivityResult.
     * It is null when creating the file failed.
     */
    String currentImageFile_;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        Intent intent = getIntent();
        // Without the extra, targetUser_ stays 0 and the screen queries, watches and titles peer
        // "0".
        if (intent != null && intent.hasExtra("target_user")) {
            targetUser_ = intent.getIntExtra("target_user", 0);
            notificationUser_ = targetUser_;
        }

        sender_ = LocalStorage.userId(this);
        selfId_ = LocalStorage.selfId(this);
        session_ = SessionManager.getInstance(selfId_);
        // targets_ must be filled here, before watchPeers further down, which reads it.
        targets_.add(Integer.toString(targetUser_));

        message = (EditText) findViewById(R.id.activity_chat_message);
        addImage_ = (ImageView) findViewById(R.id.activity_chat_add_image);
        chooseImageContainer_ = (RelativeLayout) findViewById(R.id.activity_chat_image_container);
        takePicture_ = (ImageView) findViewById(R.id.activity_chat_take_photo);
        chooseFile_ = (ImageView) findViewById(R.id.activity_chat_choose_file);
        sendText = (Button) findViewById(R.id.activity_chat_send);
        listView = (ListView) findViewById(R.id.activity_chat_list);

        // Tapping the text field switches back to typing: it closes the image panel and drops any
        // queued images.
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageContainer_.setVisibility(View.GONE);
                images_.clear();
            }
        });
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text swaps the add-image button for the send button. Clearing the
                // field swaps them back.
                setSendViewVisible(s.length() > 0);
            }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        addImage_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-image button toggles. With the panel open it returns to the keyboard,
                // otherwise it opens the panel and hides the keyboard.
                if (chooseImageContainer_.getVisibility() == View.VISIBLE) {
                    message.performClick();
                    message.requestFocus();
                    Utils.showKeyboard(message);
                } else {
                    chooseImageContainer_.setVisibility(View.VISIBLE);
                    message.clearFocus();
                    Utils.hideKeyboard(message);
                }
            }
        });
        takePicture_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takingPhoto();
            }
        });
        chooseFile_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosingFile();
            }
        });

        String[] from = {"text", "time"};
        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter_ = new ChatAdapter(this, R.layout.message_item_other, null, from, new int[]{R.id.message_item_text, R.id.message_item_time}, 0);
        listView.setAdapter(adapter_);

        session_.watchPeers(targets_);

        String name = LocalStorage.name(this, targetUser_);
        // Falls back to the anonymous title when no name is cached for this peer.
        if (TextUtils.isEmpty(name)) {
            setTitle(R.string.anonymous);
        } else {
            setTitle(name);
        }

        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Local rows are loaded whatever the network state. The server fetch only adds to them
        // when connected.
        getLoaderManager().initLoader(LoaderIdentifier.CHAT, null, this);

        if (Utils.isNetworkConnected(this)) {
            getChats();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open image panel.
        if (chooseImageContainer_.getVisibility() == View.VISIBLE) {
            chooseImageContainer_.setVisibility(View.GONE);
            return;
        }

        // In the unspecified soft-input state, back toggles the keyboard. Otherwise it finishes,
        // and finish also clears this chat's badge.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
        {
            ((InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            finish();
        }
    }

    /**
     * The peer of the chat screen in the foreground. It is set in onCreate and onResume, and is 0
     * after onStop or onDestroy.
     */
    public static int target() {
        return notificationUser_;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LoaderIdentifier.CHAT:
                String sortOrder = "chat_id ASC";

                // The arguments fill the two placeholder pairs in order, selecting both
                // directions. For example, with sender_ 5 and peer 8 this gives (sender=5 AND
                // receiver=8) OR (sender=8 AND receiver=5).
                String[] selectionArguments = new String[]{Integer.toString(sender_), Integer.toString(targetUser_), Integer.toString(targetUser_), Integer.toString(sender_)};
                String selection = "(sender = ? AND receiver = ?) OR (sender = ? AND receiver = ?)";
                String[] projection = {"_id", "sender", "receiver", "text", "images", "thumbnails", "time" };
                // Ascending chat_id puts the newest message last, which is the row onLoadFinished
                // scrolls to. An unknown loader id gets null.
                return new CursorLoader(this, ChatProvider.CONTENT_URI, projection, selection, selectionArguments, sortOrder);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the value that onStop cleared when the screen left the foreground.
        notificationUser_ = targetUser_;
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so target() already reads 0 while the screen is hidden.
        notificationUser_ = 0;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Fetches the session again by selfId_ and unwatches the same targets_ list that onCreate
        // watched.
        Session session = SessionManager.getInstance(selfId_);
        session.unwatchPeers(targets_);
        isRunning_ = false;
        // Clears this screen's peer and the shared notification state.
        targetUser_ = 0;
        notificationUser_ = 0;

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LoaderIdentifier.CHAT:
                adapter_.swapCursor(data);
                // Jumps to the last row, which under the ascending sort is the latest message.
                listView.setSelection(listView.getCount() - 1);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LoaderIdentifier.CHAT:
                adapter_.swapCursor(null);
                break;
        }
    }

    private void getChats() {
        User.getChats(this, targetUser_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // Hands the server's "data" array to Chat.addIfNotExist for the local chat table.
                Chat.addIfNotExist(ChatActivity.this, response.optJSONArray("data"));
                // Notifies the recent-chats URI so loaders on that list reload. A failed fetch is
                // only logged.
                ChatActivity.this.getContentResolver().notifyChange(ChatProvider.RECENT_CHATS_URI, null);
            }

            @Override
            public void onFail(JSONObject response) {
                Utils.error("Failed to get chats.");
            }
        });
    }

    @Override
    public void finish() {
        // Runs on every finish, from the back arrow or the back key, and clears the notification
        // badge for this peer's chats.
        Badge badge = new Badge(this);
        badge.clear(Badge.getActionForChat(targetUser_));

        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored and leave the image queue as it was.
        if (requestCode == RequestCode.IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if (currentImageFile_ != null) {
                // The media scan broadcast makes the new photo visible to gallery apps before it
                // is queued and sent.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentImageFile_))));
                addImage(currentImageFile_);
                sendImages();
                chooseImageContainer_.setVisibility(View.GONE);
            }
        } else if (requestCode == RequestCode.MULTIPLE_PICK && resultCode == RESULT_OK) {
            // AlbumListActivity returns the chosen paths under "selected_images". Each is queued,
            // with duplicates skipped, and the whole queue is sent at once.
            ArrayList<String> images = data.getStringArrayListExtra("selected_images");
            int count = images.size();
            for (int i = 0; i < count; i ++) {
                addImage(images.get(i));
            }
            sendImages();
            chooseImageContainer_.setVisibility(View.GONE);
        }
    }

    private void addImage(String imagePath) {
        // Duplicates are detected by exact path string, so the same file picked twice is sent
        // once.
        if (!images_.contains(imagePath))
            images_.add(imagePath);
    }

    private void takingPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Reset first so that a failed file creation can't leave an earlier photo's path to be
            // resent.
            currentImageFile_ = null;
            File file = Utils.createImageFile(this);
            if (file == null) {
                Utils.showToast(this, R.string.failed_to_create_file);
                return;
            }
            // EXTRA_OUTPUT makes the camera write the full image to this file. The path is kept
            // because onActivityResult reads it from currentImageFile_, not from the result
            // intent.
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
        // For example, with 2 images already queued the picker allows 9 - 2 = 7 more.
        intent.putExtra("max_selectable_image_count", MAX_IMAGE_COUNT - getSelectedImageCount());
        startActivityForResult(intent, RequestCode.MULTIPLE_PICK);
    }

    private int getSelectedImageCount() {
        return images_.size();
    }

    private void sendText() {
        // Empty input only shows a toast. Otherwise the text is sent with an empty image name.
        if (TextUtils.isEmpty(message.getText().toString())) {
            Utils.showToast(this, R.string.empty_message);
        } else {
            sendMessage(message.getText().toString(), "");
            // Clearing the field fires the TextWatcher, which swaps the send button back to the
            // add-image button.
            message.setText(null);
        }
    }

    private void sendImages() {
        // Each queued image gets its own progress dialog, signature request ("chat", 1) and
        // upload, and these run independently of one another.
        for (String image : images_) {
            final ProgressDialog dialog = Utils.createProgressDialog(this);
            dialog.show();
            User.signature(this, "chat", 1, new RequestCompletedListener() {
                @Override
                public void onSucceed(JSONObject response) {
                    final Signature signature = new Signature(response.optJSONObject("data"));

                    final ArrayList<String> filePaths = new ArrayList<>();
                    // The path is copied into a per-request list, so the callbacks still hold it
                    // after images_ is cleared below.
                    filePaths.add(image);
                    Utils.UploadFilesTask task = new Utils.UploadFilesTask(signature, filePaths, new Utils.UploadFilesTask.UploadCompletedListener() {
                        @Override
                        public void onSucceed() {
                            // An image message has empty text, and its image name is the first key
                            // from the signature the file was uploaded under.
                            sendMessage("", signature.keys().get(0));
                            dialog.dismiss();
                        }

                        @Override
                        public void onFail() {
                            Utils.showToast(ChatActivity.this, R.string.failed_to_upload_files);
                            dialog.dismiss();
                        }
                    });
                    task.run();
                }

                @Override
                public void onFail(JSONObject response) {
                    Utils.showToast(ChatActivity.this, response.optString("message", getString(R.string.no_network)));
                    dialog.dismiss();
                }
            });
        }

        // Runs as soon as all requests are started, not when they finish: the queue is emptied and
        // the add-image button shown again.
        images_.clear();
        setAddImageVisible(true);
        chooseImageContainer_.setVisibility(View.GONE);
    }

    private void sendMessage(final String text, final String imageName) {
        User.sendMessage(this, sender_, targetUser_, text, imageName, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // The server's "data" gives the new chat_id and the stored image and thumbnail
                // values, which are written locally with the current timestamp.
                JSONObject data = response.optJSONObject("data");
                int chatId = data.optInt("chat_id");
                String imageUrl = data.optString("images");
                String thumbnails= data.optString("thumbnails");
                Uri uri = Chat.add(ChatActivity.this, chatId, sender_, targetUser_, text, imageUrl, thumbnails, Utils.currentTimestamp());
                // The session copy carries only the text and the chat_id, addressed from selfId_
                // to the peer in targets_.
                JSONObject json = new JSONObject();
                try {
                    json.put("message", text);
                    json.put("chat_id", chatId);

                    AVMessage avMessage = new AVMessage(json.toString());
                    avMessage.setFromPeerId(selfId_);
                    avMessage.setToPeerIds(targets_);
                    avMessage.setTimestamp(System.currentTimeMillis());
                    session_.sendMessage(avMessage);
                } catch (JSONException e) {

                }
                Utils.log("uri: " + uri.toString());

                //发送推送消息
                PushMessage.Builder builder = new PushMessage.Builder();
                // The push alert shows the text, or a fixed image placeholder when the message has
                // none, and it names sender_ as the user.
                JSONObject pushMessage = builder.action("com.vellario.dreamtree.app.CHATS").alert(TextUtils.isEmpty(text) ? "［图片］" : text).userId(sender_).build().toJSONObject();
                PushMessage.send(MessageChannel.chats(targetUser_), pushMessage);
            }

            @Override
            public void onFail(JSONObject json) {
                // Shows the server's message, or operation_failed when the response has none.
                if (json.optInt("status") == 3) {
                    Utils.showToast(ChatActivity.this, json.optString("message", getString(R.string.operation_failed)));
                } else {
                    Utils.showToast(ChatActivity.this, json.optString("message", getString(R.string.operation_failed)));
                }
            }
        });
    }

    private void setSendViewVisible(boolean visible) {
        // The send and add-image buttons are never visible together. Showing send also closes the
        // image panel.
        sendText.setVisibility(visible ? View.VISIBLE : View.GONE);
        addImage_.setVisibility(visible ? View.GONE : View.VISIBLE);

        if (visible)
            chooseImageContainer_.setVisibility(View.GONE);
    }

    private void setAddImageVisible(boolean visible) {
        // Inverse of setSendViewVisible, but it leaves the image panel as it is.
        addImage_.setVisibility(visible ? View.VISIBLE : View.GONE);
        sendText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
