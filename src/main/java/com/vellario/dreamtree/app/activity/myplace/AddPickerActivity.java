/*
 * Adds a picker (name, relation and avatar photo) for the student whose id comes in the launching
 * intent. The avatar comes from the camera or the gallery and is then sent to a square crop, whose
 * bitmap replaces the path when it can be saved. On save, the fields are validated, an upload
 * signature is fetched, the avatar is uploaded, and the picker is registered with the server using
 * the uploaded key. The result is then stored through the picker content provider with the local
 * avatar path. Leaving after any edit asks for confirmation.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.Picker;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.PickerProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;
import com.vellario.dreamtree.app.view.ActionSheet.ActionSheetListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddPickerActivity extends StatisticsActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the crop
	 * request is started from the handling of the first two.
	 */
	public static final int TAKE_PHOTO = 1;
	public static final int CHOOSE_FILE = 2;
	public static final int ACTION_CROP_IMAGE = 3;

	EditText name;
	TextView relation;
	ImageView avatar;
	int studentId_;

	/**
	 * Local path of the chosen avatar, replaced by the cropped copy when that can be written; save
	 * rejects it while empty.
	 */
	String avatarPath_ = "";
	/**
	 * Camera output path, set in takePhoto before the camera starts, since the camera writes to
	 * this file and the result carries no path.
	 */
	String currentImagePath_ = "";
	/**
	 * True once a relation or photo has been picked; with a non-blank name it decides whether
	 * leaving asks for confirmation.
	 */
	boolean isEdited = false;
	ProgressDialog dialog_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_picker);

		Intent intent = getIntent();
		if (intent == null || !intent.hasExtra("student_id")) {
			throw new IllegalArgumentException("Student id is required in intent.");
		}

		studentId_ = intent.getIntExtra("student_id", 0);
		Utils.setCustomViewWithTextAndBackListener(this, getString(R.string.add), new OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.action_bar_back:
					if (isEdited || TextUtils.getTrimmedLength(name.getText().toString()) > 0) {
						Utils.showBackDialog(AddPickerActivity.this);
					} else {
						finish();
					}
					break;
				case R.id.action_bar_simple_text_menu_item:
					save();
					break;
				}
			}
		});

		name = (EditText) findViewById(R.id.activity_add_picker_name);
		relation = (TextView) findViewById(R.id.activity_add_picker_relation);
		// No keyboard appears; the relation is set only from the sheet.
		relation.setInputType(InputType.TYPE_NULL);
		relation.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP opens the sheet, so one tap opens one sheet; returning false
				// leaves normal touch handling in place.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Utils.showRelationSheet(AddPickerActivity.this, new ActionSheetListener() {
						@Override
						public void onOtherButtonClick(ActionSheet actionSheet, int index) {
							// Set for any picked index, even one outside 0 to 6 that leaves the
							// text unchanged.
							isEdited = true;
							switch (index) {
							case 0:
								relation.setText(R.string.relation_mather);
								break;
							case 1:
								relation.setText(R.string.relation_father);
								break;
							case 2:
								relation.setText(R.string.relation_grandma);
								break;
							case 3:
								relation.setText(R.string.relation_grandpa);
								break;
							case 4:
								relation.setText(R.string.relation_maternal_grandma);
								break;
							case 5:
								relation.setText(R.string.relation_maternal_grandpa);
								break;
							case 6:
								relation.setText(R.string.relation_other);
								break;
							}
						}

						@Override
						public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
						}
					});
				}
				return false;
			}
		});
		avatar = (ImageView) findViewById(R.id.activity_add_picker_avatar);
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.showPhotoSheet(AddPickerActivity.this, new ActionSheetListener() {
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						switch (index) {
						case 0:
							takePhoto(TAKE_PHOTO);
							break;
						case 1:
							chooseFile(CHOOSE_FILE);
							break;
						}
					}

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (isEdited || TextUtils.getTrimmedLength(name.getText().toString()) > 0) {
			Utils.showBackDialog(this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera and gallery branches both show a thumbnail, remember the path and start
		// cropping; a later crop result may replace that path.
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			if (!TextUtils.isEmpty(currentImagePath_)) {
				// Add the image to the system gallery.
				sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentImagePath_))));

				// Set image
				Picasso.with(this).load(Utils.getThumbnailPath(currentImagePath_)).resizeDimen(R.dimen.size_90, R.dimen.size_90)
						.centerCrop().into(avatar);
			}
			avatarPath_ = currentImagePath_;
			crop(Uri.fromFile(new File(avatarPath_)));
			isEdited = true;
		} else if (requestCode == CHOOSE_FILE && resultCode == RESULT_OK) {
			// Get file path
			Uri selectedPhoto = data.getData();
			// The picked Uri is turned into a file path so the same path can be cropped, stored
			// and uploaded.
			String imagePath = Utils.getFilePath(this, selectedPhoto);

			// Set image
			if (!TextUtils.isEmpty(imagePath)) {
				Picasso.with(this).load(Utils.getThumbnailPath(imagePath)).resizeDimen(R.dimen.size_90, R.dimen.size_90)
						.centerCrop().into(avatar);
			}
			avatarPath_ = imagePath;
			crop(Uri.fromFile(new File(avatarPath_)));
			isEdited = true;
		} else if (requestCode == ACTION_CROP_IMAGE && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				Bundle extras = data.getExtras();
				// Because crop asks for return-data, the 260 by 260 result arrives as a bitmap in
				// the data extra rather than as a file.
				Bitmap image = extras.getParcelable("data");
				avatar.setImageBitmap(image);
				try {
					// avatarPath_ switches to the private file only if the bitmap was written. On
					// a failed write or an IOException, the uncropped path stays in use.
					File tempFile = Utils.createImageFileInPrivateDirectory(this);
					if (tempFile != null && Utils.storeBitmap(image, tempFile)) {
						avatarPath_ = tempFile.getAbsolutePath();
					}
				} catch (IOException e) {
					Utils.error(e);
				}
			}
		}
	}

	/**
	 * The first failing check shows its toast: name, then relation, each needing a trimmed length
	 * of 1 to 10, then avatar, then network. For example, "  Ann  " trims to 3 and passes, but the
	 * untrimmed text is what is sent and stored.
	 */
	private void save() {
		if (TextUtils.getTrimmedLength(name.getText().toString()) <= 0) {
			Utils.showToast(AddPickerActivity.this, R.string.name_required);
		} else if (TextUtils.getTrimmedLength(name.getText().toString()) > 10) {
			Utils.showToast(AddPickerActivity.this, R.string.name_too_long);
		} else if (TextUtils.getTrimmedLength(relation.getText().toString()) <= 0) {
			Utils.showToast(this, R.string.relation_required);
		} else if (TextUtils.getTrimmedLength(relation.getText().toString()) > 10) {
			Utils.showToast(this, R.string.relation_too_long);
		} else if (TextUtils.isEmpty(avatarPath_)) {
			Utils.showToast(this, R.string.avatar_required);
		} else if (!Utils.isNetworkConnected(this)) {
			Utils.showToast(this, R.string.no_network);
		} else {
			// Not cancelable, so it stays up through the chained requests; every success and
			// failure path below dismisses it.
			dialog_ = new ProgressDialog(this);
			dialog_.setMessage(getString(R.string.uploading));
			dialog_.setCancelable(false);
			dialog_.show();

			final Picker picker = new Picker(name.getText().toString(), avatarPath_, relation.getText().toString(),
					studentId_);
			// The steps run in sequence: get a signature for the avatars area, upload the one
			// avatar path with it, then register the picker.
			User.signature(this, "avatars", 1, new RequestCompletedListener() {
				@Override
				public void onSucceed(JSONObject json) {
					final Signature signature = new Signature(json.optJSONObject("data"));
					List<String> imagePaths = new ArrayList<String>();
					imagePaths.add(picker.getUserAvatarPath());
					Utils.UploadFilesTask task = new Utils.UploadFilesTask(signature, imagePaths,
							new Utils.UploadFilesTask.UploadCompletedListener() {
						@Override
						public void onSucceed() {
							// The picker sent to the server carries the first signature key in
							// place of the local path, while store still records the local
							// avatarPath_.
							picker.setUserAvatarPath(signature.keys().get(0));
							User.addPicker(AddPickerActivity.this, studentId_, picker, new RequestCompletedListener() {
								@Override
								public void onSucceed(JSONObject json) {
									// store finishes the activity, and the dialog is dismissed
									// right after.
									store(json.optInt("data"));
									dialog_.dismiss();
								}

								@Override
								public void onFail(JSONObject json) {
									Utils.showToast(AddPickerActivity.this,
											json.optString("message", getString(R.string.operation_failed)));
									dialog_.dismiss();
								}
							});
						}

						@Override
						public void onFail() {
							Utils.showToast(AddPickerActivity.this, R.string.failed_to_upload_files);
							dialog_.dismiss();
						}
					});
					task.run();
				}

				@Override
				public void onFail(JSONObject json) {
					Utils.showToast(AddPickerActivity.this,
							json.optString("message", getString(R.string.failed_to_get_signatures)));
					dialog_.dismiss();
				}
			});
		}
	}

	private void store(int pickerId) {
		ContentValues values = new ContentValues();
		values.put("picker_id", pickerId);
		// The student id is stored as text here, while the picker id stays an int.
		values.put("student_id", Integer.toString(studentId_));
		values.put("name", name.getText().toString());
		values.put("relation", relation.getText().toString());
		values.put("avatar", avatarPath_);
		getContentResolver().insert(PickerProvider.CONTENT_URI, values);

		setResult(RESULT_OK);
		finish();
	}

	private void takePhoto(int actionCode) {
		try {
			// Cleared first so a failed file creation leaves no path from an earlier photo.
			currentImagePath_ = "";
			File out = Utils.createImageFile(this);
			if (out == null) {
				Utils.showToast(this, R.string.failed_to_create_file);
			} else {
				currentImagePath_ = out.getAbsolutePath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera saves the full image to this file, which
				// onActivityResult reads back through currentImagePath_.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
				startActivityForResult(intent, actionCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToast(this, R.string.failed_to_create_file);
		}
	}

	private void chooseFile(int actionCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, actionCode);
	}

	private void crop(Uri picUri) {
		try {
			// Asks the camera crop action for a square 1:1 crop, scaled to 260 by 260 and returned
			// as a bitmap. If no app handles the action, a toast is shown and the uncropped path
			// remains the avatar.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(picUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 260);
			intent.putExtra("outputY", 260);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, ACTION_CROP_IMAGE);
		} catch (ActivityNotFoundException anfe) {
			Utils.showToast(this, R.string.crop_not_supported);
		}
	}
}
