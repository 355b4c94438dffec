/*
 * Lets the user edit one child's profile: name, birthday, hobby, class and avatar. It loads the
 * bound classes with role 1 first, and only then the child's row, so the class list is ready when
 * the profile fills the views. Name, hobby and birthday come back from separate editor activities,
 * while the avatar goes through camera or gallery, then a crop, then a private image file. On save
 * the fields are copied into now_ and sent to the server, uploading a new avatar first when one
 * was picked. After the server accepts, the values are written to the local child provider and the
 * screen closes. The flags modified_ and isAvatarUpdated_ decide whether leaving asks for
 * confirmation.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.model.ChildProfile;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.provider.ChildProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditChildProfileActivity extends StatisticsActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int ACTION_SET_NAME = 1;
	public static final int ACTION_SET_BIRTHDAY = 2;
	public static final int ACTION_SET_HOBBY = 3;
	public static final int ACTION_SET_AVATAR_BY_TAKING_PHOTO = 4;
	public static final int ACTION_SET_AVATAR_BY_CHOOSING_FILE = 5;
	public static final int ACTION_CROP_IMAGE = 6;
	
	public static final String EXTRA_ORIGINAL_CONTENT = "original_content";
	
	/**
	 * Compared with now_ in save; an equal profile means nothing is sent.
	 */
	ChildProfile origin_ = new ChildProfile();
	
	/**
	 * Filled from the views in save and then handed to the server request and to storeProfile.
	 */
	ChildProfile now_ = new ChildProfile();
	
	ImageView avatar;
	TextView name;
	TextView birthday;
	TextView school;
	TextView classes;
	TextView hobby;
	/**
	 * Class names in the same order as the classes cursor, so a sheet index is also a cursor
	 * position.
	 */
	List<String> classNames = new ArrayList<String>();
	/**
	 * Camera output file, set in takePhoto and read back once the camera returns.
	 */
	String currentImagePath_ = "";
	/**
	 * Set when a text field or the class changes; together with isAvatarUpdated_ it triggers the
	 * back-confirmation dialog.
	 */
	boolean modified_ = false;
	int studentId_;
	/**
	 * Class the profile is saved with; starts as the loaded class_id and changes when a class is
	 * picked from the sheet.
	 */
	int selectedClassId_ = 0;
	int initialClassId_ = -1;
	boolean isAvatarUpdated_ = false;
	/**
	 * Holds the avatar value loaded from the provider, or the absolute path of a newly cropped
	 * image file.
	 */
	String avatarFilePath_ = "";
	/**
	 * Birthday value passed to and returned from the birthday editor; 0 means unset, which save
	 * rejects.
	 */
	long birthdayTimestamp_;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_child_profiles);
		
		Utils.setCustomViewWithTextAndBackListener(this,getString(R.string.done), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.action_bar_back:
					// Any unsaved edit, text or avatar, asks before leaving; otherwise the screen
					// just closes.
					if(modified_||isAvatarUpdated_){
						Utils.showBackDialog(EditChildProfileActivity.this);
					}else{
						finish();	
					}
					break;
				case R.id.action_bar_simple_text_menu_item:
					save();
					break;
				default:
					break;
				}
			}
			
		});
		// Defaults to 0 when the extra is absent; it is used as the child_id in both the query and
		// the update.
		studentId_ = getIntent().getIntExtra("student_id", 0);
		
		avatar = (ImageView) findViewById(R.id.activity_add_picker_avatar);
		name = (TextView) findViewById(R.id.activity_child_profile_name);
		birthday = (TextView) findViewById(R.id.activity_child_profile_birthday);
		school = (TextView) findViewById(R.id.activity_child_profile_school);
		classes = (TextView) findViewById(R.id.activity_child_profile_classes);
		hobby = (TextView) findViewById(R.id.activity_child_profile_hobby);
		
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.showPhotoSheet(EditChildProfileActivity.this,
						new ActionSheet.ActionSheetListener() {
							@Override
							public void onOtherButtonClick(ActionSheet actionSheet,
									int index) {
								// Sheet index 0 is the camera and index 1 is the gallery; other
								// indexes do nothing.
								switch (index) {
								case 0:
									takePhoto();
									break;
								case 1:
									chooseFile();
									break;
								}
							}

							@Override
							public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {
								
							}
						});
				
			}
		});
		
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditChildProfileActivity.this, SetChildNameActivity.class);
				intent.putExtra(SetChildNameActivity.EXTRA_ORIGINAL_CONTENT, name.getText().toString());
				startActivityForResult(intent, ACTION_SET_NAME);
			}
		});

		birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(EditChildProfileActivity.this, SetChildBirthdayActivity.class);
				intent.putExtra(EXTRA_ORIGINAL_CONTENT, birthdayTimestamp_);
				startActivityForResult(intent, ACTION_SET_BIRTHDAY);
			}
		});
		
		hobby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(EditChildProfileActivity.this, SetChildHobbyActivity.class);
				intent.putExtra(EXTRA_ORIGINAL_CONTENT, hobby.getText().toString());
				startActivityForResult(intent, ACTION_SET_HOBBY);
			}
		});	
		
		classes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no bound classes loaded there is nothing to pick, so no sheet is shown.
				if(classNames.size()==0){
					return;
				}
				
				String[] classNameArray = new String[classNames.size()];
				
				for(int index = 0; index < classNames.size(); index++){
					classNameArray[index] = classNames.get(index);
				}
				
				Utils.showClassesSheet(EditChildProfileActivity.this, classNameArray, new ActionSheet.ActionSheetListener() {
					
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// The picked index is looked up in the adapter's classes cursor, which is
						// the same cursor that filled classNames.
						Cursor c = adapter_.getCursor();
						
						if(c == null || ! c.moveToPosition(index)){
							return;
						}
						// The picked class sets both the class and school labels and is kept for
						// save.
						selectedClassId_ = c.getInt(c.getColumnIndex("class_id"));
						classes.setText(c.getString(c.getColumnIndex("class_name")));
						school.setText(c.getString(c.getColumnIndex("school_name")));
						modified_ = true;
					}
					
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
						
					}
				});
			}
		});
		adapter_ = new SimpleCursorAdapter(this,
				R.layout.spinner_item, null,
				new String[] { "class_name" },
				new int[] { R.id.spinner_item }, 0);
		// load the bound classes first; the child profile loader is started once they arrive
		getLoaderManager().initLoader(LoaderIdentifier.CLASSES, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		CursorLoader cl = null;
		// Returns the child's row, selected by child_id with studentId_ written straight into the
		// clause.
		if (id == LoaderIdentifier.CHILD_ID) {
			String[] columns = new String[] { "_id","child_id","name","birthday","class_id",
					"avatar","hobby","class_name"
					,"school_name"};
			String selection = "child_id" + " =  " + studentId_;
			cl = new CursorLoader(this, ChildProvider.CONTENT_URI, columns,
					selection, null, null);
		} else if (id == LoaderIdentifier.CLASSES) {
			String[] columns = new String[] { "_id", "class_id","class_name",
					"role","school_name"};
			// Only bound classes whose role is 1 are listed.
			String selection = " role =  1";
			cl = new CursorLoader(this, BoundClassProvider.CONTENT_URI, columns,
					selection, null, null);
		}
		// Null for any loader id other than the two handled here.
		return cl;
	}

	@Override
	public void onBackPressed() {
		if(modified_||isAvatarUpdated_){
			Utils.showBackDialog(this);
		}else{
			super.onBackPressed();	
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (loader.getId() == LoaderIdentifier.CHILD_ID) {
			// An empty result leaves the views as they are.
			if (c == null || c.getCount() <= 0) {
				return;
			}
			
			c.moveToFirst();
			
			name.setText(c.getString(c.getColumnIndex("name")));
			
			// A stored 0 leaves the birthday label untouched, so save later reports the birthday
			// as required.
			birthdayTimestamp_= c.getInt(c.getColumnIndex("birthday"));
			
			if(birthdayTimestamp_ != 0){
				birthday.setText(Utils.getDisplayDate(birthdayTimestamp_));			 
			}
			hobby.setText(c.getString(c.getColumnIndex("hobby")));
			
			// Kept as loaded; save requires it to be non-empty, and it is sent again only when
			// isAvatarUpdated_ is set.
			avatarFilePath_ = c.getString(c.getColumnIndex("avatar"));
							
			// The thumbnail is loaded at the size_90 dimension, with the default child avatar as
			// placeholder.
			String thumbnailPath = Utils.getThumbnailPath(avatarFilePath_);
			if(!TextUtils.isEmpty(thumbnailPath)){
				Picasso.with(this).load(thumbnailPath).resizeDimen(R.dimen.size_90,R.dimen.size_90).centerInside().placeholder(R.drawable.ic_child_avatar).into(avatar);
			}
			
			initialClassId_ = c.getInt(c.getColumnIndex("class_id"));
			selectedClassId_ = initialClassId_;
			
			String className = c.getString(c.getColumnIndex("class_name"));
			// Labels are set only when the column text is not the literal string "null".
			if(!"null".equals(className)){
				classes.setText(className);
			}
			
			String schoolName = c.getString(c.getColumnIndex("school_name"));
			if(!"null".equals(schoolName)){
				school.setText(schoolName);
			}
			
			// Rewinds the classes cursor and copies every class_name into classNames for the
			// sheet.
			Cursor classesCursor = adapter_.getCursor();
			classesCursor.moveToPosition(-1);
			
			while (classesCursor.moveToNext()) {
				classNames.add(classesCursor.getString(classesCursor.getColumnIndex("class_name")));
			}
			
		} else if (loader.getId() == LoaderIdentifier.CLASSES) {
			adapter_.swapCursor(c);
			if(c!= null && c.getCount() > 0){
				
			}
			// Started only after the classes are in the adapter, because the child branch above
			// reads the adapter's cursor.
			getLoaderManager().initLoader(LoaderIdentifier.CHILD_ID, null, this);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	
	CursorAdapter adapter_;
	
	/**
	 * Validates name, avatar, birthday and network in that order, showing a toast and stopping at
	 * the first failure. It then fills now_ from the views and state, returns silently if now_ is
	 * empty or equals origin_, and otherwise starts syncProfile.
	 */
	public void save() {
		
		// Trimmed length, so a name of only spaces counts as missing.
		if (TextUtils.getTrimmedLength(name.getText().toString()) <= 0) {
			Utils.showToast(this, R.string.child_name_required);
			return;
		}
		
		if (TextUtils.isEmpty(avatarFilePath_)) {
			Utils.showToast(this, R.string.child_avatar_required);
			return;
		}
		
		if(birthdayTimestamp_ == 0){
			Utils.showToast(this, R.string.birthday_required);
			return;
		}
		
		if(!Utils.isNetworkConnected(this)){
			Utils.showToast(this, R.string.no_network);
			return;
		}
		
		now_.setName(name.getText().toString());
		now_.setBirthday(birthdayTimestamp_);
		now_.setHobby(hobby.getText().toString());
		now_.class_ = classes.getText().toString();
		now_.school_ = school.getText().toString();
		
		now_.setClassId(selectedClassId_);
		now_.setAvatar(avatarFilePath_);
		now_.setChildId(studentId_);
		
		if(now_.isEmpty() || now_.equals(origin_)){
			return;
		}
		
		// an empty avatar tells syncProfile that no new image has to be uploaded
		if(!isAvatarUpdated_){
			// Example: if only the hobby changed, the avatar is blanked here, syncProfile takes
			// the direct update branch, and its success handler puts avatarFilePath_ back before
			// storing.
			now_.setAvatar("");	
		}
		syncProfile();
        
	}
	
	/**
	 * Writes now_ to the row with the matching child_id and notifies the content URI, so loaders
	 * watching it reload.
	 */
	private void storeProfile(){
		ContentValues values = new ContentValues();
		values.put("name", now_.name());
		values.put("birthday", now_.birthday());
		values.put("hobby", now_.hobby());
		values.put("avatar", now_.avatar());
		values.put("class_id", now_.classId());
		values.put("child_id", now_.childId());
		values.put("class_name", now_.class_);
		values.put("school_name", now_.school_);
		
		String selection = "child_id" + " = ?";			
		getContentResolver().update(ChildProvider.CONTENT_URI, values, selection, new String[]{Integer.toString(now_.childId())});
		getContentResolver().notifyChange(ChildProvider.CONTENT_URI, null);
	}
	
	/**
	 * Shows a non-cancellable progress dialog, which every success and failure callback dismisses.
	 * With an empty avatar it updates the profile directly. Otherwise it fetches one upload
	 * signature for "avatars", uploads the file, and then updates the profile using the uploaded
	 * key.
	 */
	private void syncProfile(){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.updating));
		dialog.setCancelable(false);
		dialog.show();
		
		if(TextUtils.isEmpty(now_.avatar())){
			User.updateChildProfile(this, now_, new RequestCompletedListener() {
				
				@Override
				public void onSucceed(JSONObject message) {
					dialog.dismiss();
					
					// Storing the row and closing the screen run through AsyncTask.execute, after
					// the dialog is dismissed.
					AsyncTask.execute(new Runnable() {
									
						@Override
						public void run() {
							now_.setAvatar(avatarFilePath_);
							storeProfile();
							EditChildProfileActivity.this.finish();
						}
					});
				}
				
				@Override
				public void onFail(JSONObject message) {
					Utils.showToast(EditChildProfileActivity.this, message.optString("message", getString(R.string.failed_to_update_child_profile)));
					dialog.dismiss();
				}
			});
		}else{
			User.signature(this, "avatars", 1, new RequestCompletedListener() {
				
				@Override
				public void onSucceed(JSONObject message) {
					// The signature response's data object gives the upload credentials and keys,
					// and one key is requested for the one file.
					final Signature signature = new Signature(message.optJSONObject("data"));

					List<String> files = new ArrayList<String>();
					files.add(now_.avatar());

					final Utils.UploadFilesTask task = new Utils.UploadFilesTask(signature, files, new Utils.UploadFilesTask.UploadCompletedListener() {
						
						@Override
						public void onSucceed() {
							
							// The server receives the uploaded key in place of the local file
							// path.
							now_.setAvatar(signature.keys().get(0));
							
							User.updateChildProfile(EditChildProfileActivity.this,now_,  new RequestCompletedListener() {
								@Override
								public void onSucceed(JSONObject message) {
									dialog.dismiss();
									
									// The avatar value returned by the server is what gets stored
									// locally.
									final String avatarPath = message.optJSONObject("data").optString("avatar");
									
									AsyncTask.execute(new Runnable() {
										
										@Override
										public void run() {
											now_.setAvatar(avatarPath);
											storeProfile();
											EditChildProfileActivity.this.finish();
										}
									});
								}
								
								@Override
								public void onFail(JSONObject message) {
									Utils.showToast(EditChildProfileActivity.this, message.optString("message", getString(R.string.failed_to_update_child_profile)));
									dialog.dismiss();
								}
							});
						}
						
						@Override
						public void onFail() {
							Utils.showToast(EditChildProfileActivity.this, R.string.failed_to_upload_files);
							dialog.dismiss();							
						}
					});
					task.run();
				}
				
				@Override
				public void onFail(JSONObject message) {
					Utils.showToast(EditChildProfileActivity.this, message.optString("message", getString(R.string.failed_to_get_signatures)));
					dialog.dismiss();
				}
			});			
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == ACTION_SET_NAME && data.hasExtra("content")){
				// Any text that differs from what is shown marks the profile modified; the new
				// text is shown either way.
				if(!name.getText().toString().equals(data.getStringExtra("content"))){
					modified_ = true;
				}
				name.setText(data.getStringExtra("content"));
			}else if(requestCode == ACTION_SET_HOBBY && data.hasExtra("content")){
				if(!hobby.getText().toString().equals(data.getStringExtra("content"))){
					modified_ = true;
				}
				hobby.setText(data.getStringExtra("content"));
			}else if(requestCode == ACTION_SET_BIRTHDAY && data.hasExtra("birthday")){
				// The new timestamp is stored before the comparison, and a missing extra gives 0.
				birthdayTimestamp_ = data.getLongExtra("birthday",0);
				// The change test compares the current label with the new date formatted by the
				// two-argument getDisplayDate.
				if(!birthday.getText().toString().equals(Utils.getDisplayDate(EditChildProfileActivity.this, birthdayTimestamp_)) ){
					modified_ = true;
				}				
				birthday.setText(Utils.getDisplayDate(birthdayTimestamp_));
			}else if (requestCode == ACTION_SET_AVATAR_BY_TAKING_PHOTO && resultCode == RESULT_OK) {
				
				// The avatar counts as changed only once the crop returns, so cancelling the crop
				// changes nothing.
				crop(Uri.fromFile(new File(currentImagePath_)));
		
			} else if (requestCode == ACTION_SET_AVATAR_BY_CHOOSING_FILE && resultCode == RESULT_OK) {
		
				// The picked content Uri is turned into a file path so crop can use a file Uri, as
				// it does on the camera path.
				final String filePath = Utils.getFilePath(this, data.getData());
				
				crop(Uri.fromFile(new File(filePath)));
				
			}else if(requestCode == ACTION_CROP_IMAGE && resultCode == RESULT_OK && data != null && data.getExtras() != null){
				Bundle extras = data.getExtras();
				// The cropped image comes back as a bitmap under the "data" extra because crop
				// asks for return-data.
				Bitmap bitmap = extras.getParcelable("data");
				avatar.setImageBitmap(bitmap);
				try {
					// The bitmap is saved to a new private file, whose path then becomes the
					// avatar to upload.
					File file = Utils.createImageFileInPrivateDirectory(this);
					
					// When no file is created or the bitmap is not stored, the new image is shown
					// but isAvatarUpdated_ stays false.
					if(file == null ){
						return;
					}
					
					if(!Utils.storeBitmap(bitmap, file)){
						return;
					}
					avatarFilePath_ = file.getAbsolutePath();

					isAvatarUpdated_ = true;
					
				} catch (IOException e) {
					Utils.error(e);
				}
			}
		}
	}
	
	private void takePhoto() {		
		try {
			File photo = null;
			// Cleared first so a failed file creation leaves no stale path behind.
			currentImagePath_ = "";
			
			photo = Utils.createImageFile(this);

			if(photo == null){
				Utils.showToast(this,R.string.failed_to_create_file);
				return;
			}

			currentImagePath_ = photo.getAbsolutePath();

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image to this file, which the crop step
			// then reads.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(takePictureIntent, ACTION_SET_AVATAR_BY_TAKING_PHOTO);

		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToast(this, R.string.failed_to_create_file);
		}
	}
	
	/**
	 * Opens any app that can pick an image; the result arrives under
	 * ACTION_SET_AVATAR_BY_CHOOSING_FILE.
	 */
	private void chooseFile() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK);
		pickPhoto.setType("image/*");
		
		startActivityForResult(pickPhoto, ACTION_SET_AVATAR_BY_CHOOSING_FILE);
	}
	
	/**
	 * Asks for a square crop scaled to 310 by 310 pixels, returned as a bitmap in the result
	 * extras.
	 */
	private void crop(Uri picUri){
		try {

			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(picUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 310);
			cropIntent.putExtra("outputY", 310);
			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, ACTION_CROP_IMAGE);
			// respond to users whose devices do not support the crop action
		} catch (ActivityNotFoundException anfe) {
			// display an error message
			Utils.showToast(this, R.string.crop_not_supported);
		}		
	}
}
