/*
 * Shows and edits the signed-in user's profile: name, roar, avatar and header background, with
 * labels and hints that depend on the user's role. Name and roar are edited in separate screens
 * and reread from LocalStorage on every onResume. Changing the avatar goes from an action sheet to
 * the camera or the gallery, then to a crop activity whose returned bitmap is written to a private
 * file. save() then requests an upload signature, uploads that file, updates the profile with the
 * signature's key, and finally stores the local path. The background is only stored locally as a
 * path. When online, onCreate also refreshes the profile from the server and stores child profiles
 * not yet saved. A context menu deletes a child profile on the server, and on success removes the
 * local row as well.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.ChildProfile;
import com.vellario.dreamtree.app.model.Profile;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.ChildProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends StatisticsActivity {
    public static final String EXTRA_ORIGINAL_CONTENT = "original_content";

    /**
     * Request codes passed to startActivityForResult. Each must be distinct, because
     * onActivityResult tells the flows apart only by this value.
     */
    public static final int ACTION_SET_AVATAR_BY_TAKING_PHOTO = 1;
    public static final int ACTION_SET_AVATAR_BY_CHOOSING_FILE = 2;
    public static final int ACTION_SET_BACKGROUND_BY_TAKING_PHOTO = 3;
    public static final int ACTION_SET_BACKGROUND_BY_CHOOSING_FILE = 4;

    public static final int ACTION_CROP_IMAGE = 5;

    /**
     * Background images are resized to the screen width by this many pixels and then
     * centre-cropped.
     */
    public static final int BACKGROUND_RESIZE_HEIGHT = 500;

    TextView title;
    ImageView profile_background;
    ImageView avatar;
    ImageButton back;
    Button name;
    Button roar;
    TextView save;

    /**
     * Child and student ids read by the context-menu delete: the server call uses the student id,
     * and the local delete uses the child id.
     */
    int selectedChildId_ = 0;
    int selectedStudentId_ = 0;
    int selectedImagePosition_ = -1;
    /**
     * Local path of the image to upload as the avatar. It starts as the stored avatar, becomes the
     * photo or chosen file, and then becomes the cropped file.
     */
    String avatarPath_ = "";
    /**
     * Path of the file the camera writes to. It is set before the camera starts and read back on
     * its result, because the result intent is not used to find the image.
     */
    String currentImagePath_ = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        title = (TextView) findViewById(R.id.activity_profile_title);
        profile_background = (ImageView) findViewById(R.id.activity_profile_background);
        avatar = (ImageView) findViewById(R.id.activity_profile_avatar);
        back = (ImageButton) findViewById(R.id.activity_profile_back);
        name = (Button) findViewById(R.id.activity_profile_name);
        roar = (Button) findViewById(R.id.activity_profile_roar);
        save = (TextView) findViewById(R.id.activity_profile_save);

        TextView labelRoar = (TextView) findViewById(R.id.activity_profile_label_roar);
        TextView labelName = (TextView) findViewById(R.id.activity_profile_label_name);

        // The first matching role wins. A user matching none of these roles keeps the labels and
        // hints from the layout.
        if (User.isParent(this)) {
            labelRoar.setText(R.string.x_tree);
            labelName.setText(R.string.identity);
            roar.setHint(R.string.hint_parent_roar);
            name.setHint(R.string.hint_parent_name);
        } else if (User.isTeacher(this)) {
            labelName.setText(R.string.identity);
            labelRoar.setText(R.string.signature);
            roar.setHint(R.string.hint_teacher_roar);
            name.setHint(R.string.hint_teacher_identity);
        } else if (User.isHeadmaster(this)) {
            labelName.setText(R.string.identity);
            labelRoar.setText(R.string.signature);
            roar.setHint(R.string.hint_headmaster_roar);
            name.setHint(R.string.hint_headmaster_name);
        } else if (User.isDoctor(this)) {
            labelName.setText(R.string.identity);
            labelRoar.setText(R.string.signature);
            roar.setHint(R.string.hint_doctor_roar);
            name.setHint(R.string.hint_doctor_name);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the stored avatar at once as a square thumbnail; getProfile may replace it when
        // the server answers.
        String avatarPath = LocalStorage.avatar(this, LocalStorage.userId(this));
        if (!TextUtils.isEmpty(avatarPath)) {
            Picasso.with(this).load(Utils.getThumbnailPath(avatarPath))
                    .placeholder(R.drawable.ic_avatar)
                    .resizeDimen(R.dimen.size_92, R.dimen.size_92)
                    .centerCrop().into(avatar);
        }

        name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, SetNameActivity.class);
                // The current text is passed along so the editing screen can start from it.
                intent.putExtra(EXTRA_ORIGINAL_CONTENT, name.getText().toString());
                startActivity(intent);
            }
        });

        roar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, SetRoarActivity.class);
                intent.putExtra(EXTRA_ORIGINAL_CONTENT, roar.getText().toString());
                startActivity(intent);
            }
        });

        avatarPath_ = LocalStorage.avatar(this, LocalStorage.userId(this));
        avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.showPhotoSheet(ProfileActivity.this, new ActionSheet.ActionSheetListener() {
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Index 0 opens the camera and index 1 opens the gallery; any other index
                        // does nothing.
                        switch (index) {
                            case 0:
                                takePhoto(ACTION_SET_AVATAR_BY_TAKING_PHOTO);
                                break;

                            case 1:
                                chooseFile(ACTION_SET_AVATAR_BY_CHOOSING_FILE);
                                break;
                        }
                    }
                });
            }
        });

        String profileBackgroundPath = LocalStorage.profileBackground(this);
        if (TextUtils.isEmpty(profileBackgroundPath)) {
            // With no stored background, a random built-in image is used instead.
            profile_background.setImageResource(Utils.getRandomProfileBackground());
        } else {
            Picasso.with(this)
                    .load(Utils.getImagePath(profileBackgroundPath))
                    .resize(Utils.getScreenSize(this).x, BACKGROUND_RESIZE_HEIGHT)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(profile_background);
        }

        profile_background.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.showPhotoSheet(ProfileActivity.this, new ActionSheet.ActionSheetListener() {
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                                takePhoto(ACTION_SET_BACKGROUND_BY_TAKING_PHOTO);
                                break;

                            case 1:
                                chooseFile(ACTION_SET_BACKGROUND_BY_CHOOSING_FILE);
                                break;
                        }
                    }
                });
            }
        });

        Utils.printFiles(this);

        if (savedInstanceState != null) {
            Utils.log("bundle: " + savedInstanceState.toString());
        }

        // When offline, the name and roar come only from LocalStorage through onResume.
        if (Utils.isNetworkConnected(this)) {
            getProfile();

            // get child profiles and store the ones not yet saved locally
            User.getChildProfiles(this, new RequestCompletedListener() {
                @Override
                public void onSucceed(JSONObject response) {
                    // optJSONArray yields null when "data" is absent or not an array, and the
                    // value is passed on as it is.
                    JSONArray children = response.optJSONArray("data");
                    ChildProfile.addIfNotExist(ProfileActivity.this, children);
                }

                @Override
                public void onFail(JSONObject response) {
                    Utils.error("Failed to get child profiles.");
                }
            });
        }
    }

    private void getProfile() {
        User.getProfile(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // Name and roar are written to LocalStorage first and the views then read them
                // back, so onResume later shows the same values.
                LocalStorage.setName(ProfileActivity.this, data.optString("name"));
                LocalStorage.setRoar(ProfileActivity.this, data.optString("roar"));

                name.setText(LocalStorage.name(ProfileActivity.this));
                roar.setText(LocalStorage.roar(ProfileActivity.this));

                String avatarPath = data.optString("avatar");
                // The stored avatar is replaced only when the server returns a non-empty path.
                if (!TextUtils.isEmpty(avatarPath)) {
                    LocalStorage.setAvatar(ProfileActivity.this, LocalStorage.userId(ProfileActivity.this), avatarPath);
                    Picasso.with(ProfileActivity.this).load(Utils.getThumbnailPath(avatarPath))
                            .placeholder(R.drawable.ic_avatar)
                            .resizeDimen(R.dimen.size_92, R.dimen.size_92)
                            .centerCrop().into(avatar);
                }
            }

            // A failed fetch is ignored, and the fields keep their locally stored values.
            @Override
            public void onFail(JSONObject response) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread each time the screen returns to the foreground, so values stored while another
        // screen was open are shown.
        name.setText(LocalStorage.name(this));
        roar.setText(LocalStorage.roar(this));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A single delete entry, handled in onContextItemSelected under the same id.
        menu.add(0, R.id.action_delete, 0, R.string.delete_child_profile);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_delete:
                // The server deletes by student id; the local row is removed by child id, and only
                // after the server succeeds.
                User.deleteChildProfile(this, selectedStudentId_, new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject response) {
                        // delete child from local database
                        Uri uri = Uri.withAppendedPath(ChildProvider.CONTENT_URI, Integer.toString(selectedChildId_));
                        getContentResolver().delete(uri, null, null);
                    }

                    @Override
                    public void onFail(JSONObject response) {
                        Utils.showToast(ProfileActivity.this, response.optString("message", getString(R.string.operation_failed)));
                    }
                });
                break;

            default:
                // Returning false for unknown items leaves them to the default handling.
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Handle activity result
     *
     * @param requestCode action code
     * @param resultCode  result code
     * @param data        data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_SET_AVATAR_BY_TAKING_PHOTO && resultCode == RESULT_OK) {
            // A camera result carries no path, so the path chosen in takePhoto is used. Both
            // avatar branches then send the image to crop rather than saving it directly.
            avatarPath_ = currentImagePath_;
            crop(Uri.fromFile(new File(avatarPath_)));
        } else if (requestCode == ACTION_SET_AVATAR_BY_CHOOSING_FILE && resultCode == RESULT_OK) {
            avatarPath_ = Utils.getFilePath(this, data.getData());
            crop(Uri.fromFile(new File(avatarPath_)));
        } else if (requestCode == ACTION_SET_BACKGROUND_BY_TAKING_PHOTO && resultCode == RESULT_OK) {
            // An empty path means takePhoto could not create a file, so there is nothing to show.
            if (!TextUtils.isEmpty(currentImagePath_)) {
                // update gallery
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentImagePath_))));

                Picasso.with(this)
                        .load(Utils.getImagePath(currentImagePath_))
                        .resize(Utils.getScreenSize(this).x, BACKGROUND_RESIZE_HEIGHT)
                        .centerCrop()
                        .placeholder(R.drawable.background_1)
                        .into(profile_background);

                // The background is only stored locally as a path and is never uploaded.
                LocalStorage.setProfileBackground(this, currentImagePath_);
            }
        } else if (requestCode == ACTION_SET_BACKGROUND_BY_CHOOSING_FILE && resultCode == RESULT_OK) {
            String profileBackgroundPath = Utils.getFilePath(this, data.getData());
            if (!TextUtils.isEmpty(profileBackgroundPath)) {
                Picasso.with(this)
                        .load(Utils.getImagePath(profileBackgroundPath))
                        .resize(Utils.getScreenSize(this).x, BACKGROUND_RESIZE_HEIGHT)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder)
                        .into(profile_background);

                LocalStorage.setProfileBackground(this, profileBackgroundPath);
            }
        } else if (requestCode == ACTION_CROP_IMAGE && resultCode == RESULT_OK) {
            // Because crop requested return-data, the cropped bitmap comes back in the "data"
            // extra. Without extras, nothing changes.
            if (data == null || data.getExtras() == null) {
                return;
            }

            Bundle bundle = data.getExtras();
            Bitmap bitmap = bundle.getParcelable("data");
            // The cropped bitmap is shown right away, before it is stored or uploaded.
            avatar.setImageBitmap(bitmap);

            try {
                File file = Utils.createImageFileInPrivateDirectory(this);
                // save() runs only when the bitmap was written to the file. save() reads
                // avatarPath_ later, inside the signature request's callback.
                if (file != null && Utils.storeBitmap(bitmap, file)) {
                    save();
                    avatarPath_ = file.getAbsolutePath();
                }
            } catch (IOException e) {
                // File creation can fail with IOException; it is logged, and the avatar view keeps
                // the bitmap already shown.
                Utils.error(e);
            }
        }
    }

    /**
     * Upload avatar and update profile
     */
    public void save() {
        // When offline, only a toast is shown and nothing is uploaded or stored.
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }

        // Non-cancelable so the user waits for the chain. It is dismissed on each failure branch
        // and on the final success.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.updating));
        dialog.setCancelable(false);
        dialog.show();

        // Requests an upload signature for the "avatars" folder with a count of 1, matching the
        // single file uploaded below.
        User.signature(this, "avatars", 1, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                final Signature signature = new Signature(data);

                List<String> files = new ArrayList<String>();
                // Only one file is uploaded, so the signature key at index 0 belongs to it.
                files.add(avatarPath_);

                Utils.UploadFilesTask task = new Utils.UploadFilesTask(signature, files, new Utils.UploadFilesTask.UploadCompletedListener() {
                    @Override
                    public void onSucceed() {
                        Profile profile = new Profile();
                        // The profile refers to the uploaded file through the signature's key, not
                        // through the local path.
                        profile.setAvatar(signature.keys().get(0));

                        User.updateProfile(ProfileActivity.this, profile, new RequestCompletedListener() {
                            @Override
                            public void onSucceed(JSONObject response) {
                                dialog.dismiss();
                                // The local avatar path is stored only after the server has
                                // accepted the new profile.
                                LocalStorage.setAvatar(ProfileActivity.this, LocalStorage.userId(ProfileActivity.this), avatarPath_);
                            }

                            @Override
                            public void onFail(JSONObject response) {
                                dialog.dismiss();
                                Utils.showToast(ProfileActivity.this, response.optString("message", getString(R.string.failed_to_update_profile)));
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        Utils.showToast(ProfileActivity.this, R.string.failed_to_upload_files);
                        dialog.dismiss();
                    }
                });

                task.run();
            }

            @Override
            public void onFail(JSONObject response) {
                Utils.showToast(ProfileActivity.this, response.optString("message", getString(R.string.failed_to_get_signatures)));
                dialog.dismiss();
            }
        });
    }

    /**
     * Take photo
     *
     * @param action action
     */
    private void takePhoto(int action) {
        try {
            // Cleared first, so that if file creation fails the background result sees an empty
            // path.
            currentImagePath_ = "";
            File file = Utils.createImageFile(this);
            if (file != null) {
                currentImagePath_ = file.getAbsolutePath();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT, the camera writes the full image into the given file instead
                // of returning it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                // The action code comes back as requestCode and decides whether the photo becomes
                // the avatar or the background.
                startActivityForResult(intent, action);
            } else {
                Utils.showToast(this, R.string.failed_to_create_file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showToast(this, R.string.failed_to_create_file);
        }
    }

    /**
     * Pick an image file for the given action
     */
    private void chooseFile(int action) {
        // The result's data URI is turned into a file path by Utils.getFilePath in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, action);
    }

    /**
     * Crop the specified image
     *
     * @param picUri URI of image
     */
    private void crop(Uri picUri) {
        try {
            // Relies on an app that handles this crop action; when none does,
            // ActivityNotFoundException leads to a toast.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");

            cropIntent.putExtra("crop", "true");
            // Asks for a 1:1 crop scaled to 260 by 260 pixels. With return-data set, the bitmap
            // comes back in the "data" extra that the ACTION_CROP_IMAGE branch reads.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 260);
            cropIntent.putExtra("outputY", 260);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", true);

            startActivityForResult(cropIntent, ACTION_CROP_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            Utils.showToast(this, R.string.crop_not_supported);
        }
    }
}
