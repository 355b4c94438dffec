/*
 * Screen for publishing a meal entry: the user picks a date, taps one of five meal buttons, types
 * a description and can attach a photo from the camera or the gallery. Date changes come from the
 * embedded date picker or from a calendar screen through onActivityResult, and photo choices reach
 * currentImageFile_ the same way. The publish button runs save, which validates the input and then
 * either posts the menu directly or first gets an upload signature, uploads the photo and posts
 * with the signed key. On success it pushes a notification to the school's menu channel, returns
 * the new entry as JSON to the caller and finishes.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.RequestCode;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.CalendarActivity;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.fragment.DatePickerFragment;
import com.vellario.dreamtree.app.model.Food;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * All selection state lives in the fields below, and save and sendResultBack read it at publish
 * time.
 */
public class AddFoodActivity extends StatisticsActivity {

    int schoolId;
    /**
     * Button ids in display order. A tapped button's index in this array becomes meal_, and
     * disableAll walks the same array to reset each button's background.
     */
    int[] meals_ = new int[]{R.id.activity_add_food_breakfast,R.id.activity_add_food_breakfast_extra,
                             R.id.activity_add_food_lunch   ,R.id.activity_add_food_lunch_extra,
                             R.id.activity_add_food_dinner};
    /**
     * Selected meal, which save passes into the Food it builds. onCreate highlights the breakfast
     * button to match this starting value.
     */
    int meal_ = Food.BREAKFAST;

    /**
     * Local path of the attached photo, or empty when none is attached. save uses emptiness to
     * choose between posting directly and uploading first.
     */
    String currentImageFile_ = "";
    /**
     * Holds the camera output path until the capture result arrives, so a cancelled capture leaves
     * currentImageFile_ unchanged.
     */
    String currentImageFileTemp_ = "";

    TextView week_day;
    TextView time;
    EditText description;
    ImageView image;
    DatePickerFragment datePicker_;
    /**
     * Selected day as a Unix timestamp in seconds. onActivityResult converts the calendar's
     * milliseconds to this unit, and isTooFar compares it against the start of today.
     */
    int selectedTime_;
    int weekDay_;
    ImageView add;

    /**
     * Called by the date picker once a date is set. It stores the picker's timestamp and refreshes
     * the week-day and date labels.
     */
    private DatePickerFragment.OnDataSetListener listener_ = new DatePickerFragment.OnDataSetListener() {
        public void onDataSet() {
            selectedTime_ = datePicker_.getTimestamp();
            updateTimeContainer(datePicker_.getTimestamp());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_food);
        // The header's action button is the publish control. It runs save, which checks its own
        // preconditions before sending anything.
        Utils.setCustomViewWithTextAndBack(this, getString(R.string.publish), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        schoolId = LocalStorage.schoolId(this);
        week_day = (TextView) findViewById(R.id.activity_add_food_week_day);
        image = (ImageView) findViewById(R.id.activity_add_food_image);
        description = (EditText) findViewById(R.id.activity_add_food_description);
        time = (TextView) findViewById(R.id.activity_add_food_time);

        selectedTime_ = (int)Utils.TodayTimestamp();

        datePicker_ = new DatePickerFragment(this, time, listener_);
        add = (ImageView) findViewById(R.id.activity_add_food_add);
        final Button breakfast = (Button) findViewById(R.id.activity_add_food_breakfast);
        breakfast.setBackgroundColor(getResources().getColor(R.color.diner_selected));
        updateTimeContainer((int)Utils.currentTimestamp());

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current selection in seconds. The calendar answers under the same
                // "time" key, but as milliseconds in a long, which onActivityResult handles.
                Intent intent = new Intent(AddFoodActivity.this, CalendarActivity.class);
                intent.putExtra("time", selectedTime_);
                startActivityForResult(intent, RequestCode.REQUEST_DATE);
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFoodActivity.this, ImageViewActivity.class);
                // The viewer receives the list that Utils.staticImageUrls builds from the local
                // path of the attached photo.
                intent.putStringArrayListExtra(Intent.ACTION_VIEW, Utils.staticImageUrls(currentImageFile_));
                startActivity(intent);
            }
        });
        // A long press offers removal of the attached photo through a confirmation dialog.
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                deletePic();
                return true;
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showPhotoSheet(AddFoodActivity.this, new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Index 0 of the photo sheet starts the camera and index 1 the gallery
                        // picker; any other index does nothing.
                        switch (index) {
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
        });
        for (int i = 0; i < meals_.length; i++ ) {
            final Button button = (Button) findViewById(meals_[i]);
            // Copied into a final local so each listener keeps its own index rather than the loop
            // variable.
            final int current = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets all five buttons before highlighting the tapped one, so only one meal
                    // appears selected.
                    disableAll();
                    button.setBackgroundColor(getResources().getColor(R.color.diner_selected));
                    meal_ = current;
                }
            });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The temporary camera path is copied only on RESULT_OK. The scan broadcast then makes the
        // new file known to the media index before its thumbnail is loaded.
        if (requestCode == RequestCode.IMAGE_CAPTURE && resultCode == RESULT_OK) {
            currentImageFile_ = currentImageFileTemp_;
            if (!TextUtils.isEmpty(currentImageFile_)) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentImageFile_))));
                Glide.with(this)
                        .load(Utils.getThumbnailPath(currentImageFile_))
                        .centerCrop()
                        .placeholder(R.drawable.placeholder)
                        .crossFade()
                        .into(image);
                image.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == RequestCode.PICK && resultCode == RESULT_OK) {
            // The returned Uri is resolved to a file path, and the preview is loaded and shown
            // only when that path is non-empty.
            String path = Utils.getFilePath(this, intent.getData());

            currentImageFile_ = path;

            if (!TextUtils.isEmpty(path)) {
                Glide.with(this)
                        .load(Utils.getThumbnailPath(path))
                        .centerCrop()
                        .placeholder(R.drawable.placeholder)
                        .crossFade()
                        .into(image);
                image.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == RequestCode.REQUEST_DATE && resultCode == RESULT_OK) {
            // A value of -1 marks a missing extra and leaves the selection untouched. Otherwise
            // milliseconds become seconds, e.g. 1700000000000 gives 1700000000, and both labels
            // are refreshed.
            long timelong = intent.getLongExtra("time", -1);
            if(timelong != -1) {
                selectedTime_ = (int)(timelong / 1000);
                time.setText(Utils.getDisplayYear(this, selectedTime_));
                week_day.setText(getResources().getStringArray(R.array.week_day)[Utils.getWeekDay(selectedTime_)]);
            }
        }
    }

    /**
     * Rejects a date before the start of today or more than seven whole days after it. Integer
     * division truncates, so with today = T, T + 7 days + 1 hour gives 7 and passes, while T + 8
     * days gives 8 and fails.
     */
    private boolean isTooFar() {
        int today = Utils.startOfToday();
        return selectedTime_ < today || (selectedTime_ - today) / (24 * 60 * 60) > 7;
    }
    private void save() {
        // The checks run in order: a non-blank description, a network connection, then the date
        // range. The first failure shows its toast and returns before anything is sent.
        if(TextUtils.getTrimmedLength(description.getText()) <= 0) {
            Utils.showToast(this, R.string.description_needed);
            return;
        }
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.no_network);
            return;
        }
        if (isTooFar()) {
            Utils.showToast(this, R.string.date_is_too_far);
            return;
        }

        // Not cancelable, so it stays up until a callback dismisses it; every success and failure
        // path below dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.uploading));
        dialog.setCancelable(false);
        dialog.show();

        // Built with the local image path. On the upload path, that path is replaced by the signed
        // key before the menu is posted.
        final Food food = new Food(description.getText().toString(), currentImageFile_, meal_);
        food.setTime(selectedTime_);
        if (TextUtils.isEmpty(currentImageFile_)) {
            User.addMenu(this, schoolId, weekDay_, food, new RequestCompletedListener() {
                @Override
                public void onSucceed(JSONObject response) {

                    dialog.dismiss();

                    // After the menu is stored, a push carrying the description as its alert goes
                    // to the school's menu channel. The new menu_id is then returned to the
                    // caller.
                    JSONObject data = new PushMessage.Builder()
                            .action("com.vellario.dreamtree.app.MENUS")
                            .userId(LocalStorage.userId(AddFoodActivity.this))
                            .alert(description.getText().toString())
                            .build().toJSONObject();
                    PushMessage.send(MessageChannel.menus(schoolId), data);
                    sendResultBack(response.optJSONObject("data").optInt("menu_id"));
                    finish();
                }

                @Override
                public void onFail(JSONObject response) {
                    Utils.showToast(AddFoodActivity.this, response.optString("message", getString(R.string.failed_to_add_food)));
                    dialog.dismiss();
                }
            });
        } else {
            // 这个图片需要上传
            User.signature(this, "menus", 1, new RequestCompletedListener() {
                @Override
                public void onSucceed(JSONObject response) {
                    // The signature is requested for one file under "menus". Its first key names
                    // the uploaded object and is what the menu record stores.
                    final Signature signature = new Signature(response.optJSONObject("data"));
                    List<String> imagePaths = new ArrayList<>();
                    imagePaths.add(currentImageFile_);
                    Utils.UploadFilesTask task = new Utils.UploadFilesTask(signature, imagePaths, new Utils.UploadFilesTask.UploadCompletedListener() {
                        @Override
                        public void onSucceed() {

                            food.setImagePath(signature.keys().get(0));
                            // Posted only inside the upload's success callback, so a failed upload
                            // never creates a menu entry.
                            User.addMenu(AddFoodActivity.this, schoolId, weekDay_, food, new RequestCompletedListener() {
                                @Override
                                public void onSucceed(JSONObject response) {

                                    dialog.dismiss();

                                    JSONObject data = new PushMessage.Builder()
                                            .action("com.vellario.dreamtree.app.MENUS")
                                            .userId(LocalStorage.userId(AddFoodActivity.this))
                                            .alert(description.getText().toString())
                                            .build().toJSONObject();
                                    // Same push and result handling as the no-image path, sent
                                    // only once the menu holding the uploaded key is saved.
                                    PushMessage.send(MessageChannel.menus(schoolId), data);
                                    sendResultBack(response.optJSONObject("data").optInt("menu_id"));

                                    finish();
                                }

                                @Override
                                public void onFail(JSONObject response) {
                                    Utils.showToast(AddFoodActivity.this, response.optString("message", getString(R.string.failed_to_add_food)));
                                    dialog.dismiss();
                                }
                            });

                        }

                        @Override
                        public void onFail() {
                            Utils.showToast(AddFoodActivity.this, R.string.failed_to_upload_files);
                            dialog.dismiss();
                        }
                    });
                    // Starts the upload; the callbacks above continue the chain from here.
                    task.run();
                }

                @Override
                public void onFail(JSONObject response) {
                    Utils.showToast(AddFoodActivity.this, response.optString("message", getString(R.string.failed_to_get_signatures)));
                    dialog.dismiss();
                }
            });
        }
    }

    private void disableAll() {
        for(int i = 0; i < meals_.length; i++) {
            Button button = (Button) findViewById(meals_[i]);
            // Padding is read before the background change and restored after it, because applying
            // a drawable background can replace the view's padding with the drawable's own.
            int bottom = button.getPaddingBottom();
            int top = button.getPaddingTop();
            int right= button.getPaddingRight();
            int left = button.getPaddingLeft();
            button.setBackgroundResource(R.drawable.simple_border);
            button.setPadding(left, top, right, bottom);
        }
    }
    private void takingPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Cleared first so a failed file creation leaves no stale camera path behind.
            currentImageFileTemp_ = "";

            File file = Utils.createImageFile(this);

            if (file == null) {
                Utils.showToast(this, R.string.failed_to_create_file);
                return;
            }

            // The camera writes the full-size image into this file, and its absolute path is kept
            // for onActivityResult.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

            currentImageFileTemp_ = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Utils.showToast(this, R.string.failed_to_create_file);
            return;
        }

        startActivityForResult(intent, RequestCode.IMAGE_CAPTURE);
    }
    private void choosingFile() {
        // The gallery pick is limited to images, and its result comes back under RequestCode.PICK.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, RequestCode.PICK);
    }
    /**
     * Shared by onCreate and the date picker listener. The week-day label indexes the week_day
     * string array with Utils.getWeekDay of the same timestamp.
     */
    private void updateTimeContainer(int time) {
        week_day.setText(getResources().getStringArray(R.array.week_day)[Utils.getWeekDay(time)]);
        this.time.setText(Utils.getDisplayYear(this, time));
    }
    private void sendResultBack(int menuId) {
        // Rebuilds the entry from the current screen state, keeping the local image path rather
        // than the uploaded key. It adds the school id and the server's menu id before serializing
        // the entry with Gson under "food".
        Food food = new Food(description.getText().toString(), currentImageFile_, meal_);
        food.setSchoolId(schoolId);
        food.setTime(selectedTime_);
        food.setMenuId(menuId);

        Intent intent = new Intent();
        intent.putExtra("food", new Gson().toJson(food));

        setResult(RESULT_OK, intent);
    }

    /**
     * Confirming clears currentImageFile_ and hides the preview, so a later save skips the upload;
     * cancelling only closes the dialog.
     */
    public void deletePic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        View customView = getLayoutInflater().inflate(R.layout.confirm_dialog,
                null, false);
        /**  Set OK Listener  **/
        Button ok = (Button) customView.findViewById(R.id.confirm_dialog_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentImageFile_ = "";
                image.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        /*** Set Message **/
        TextView msg = (TextView) customView.findViewById(R.id.confirm_dialog_message);
        msg.setText(R.string.to_delete);
        /**  Set Cancel Listener  **/
        Button cancel = (Button) customView.findViewById(R.id.confirm_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setView(customView);
        dialog.show();
    }
}
