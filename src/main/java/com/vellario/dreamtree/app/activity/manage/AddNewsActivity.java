/*
 * Lets a user compose and publish a news item: a title, a body and up to nine images, for the kind
 * of news given by an integer intent extra. Images come from the camera or an album picker and are
 * held in a thumbnail adapter, which also drives the preview screen, the delete menu and the image
 * limit; teachers also pick a class from a spinner filled by a cursor loader. Publishing first
 * checks the fields. With no images it posts at once with an empty key list; otherwise it asks for
 * an upload signature sized to the image count, uploads the files, and posts with the signature's
 * keys. On success a push message goes to the matching channel and the activity finishes with
 * RESULT_OK; on any failure the publish button is re-enabled and a toast is shown.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.Utils.UploadFilesTask;
import com.vellario.dreamtree.app.Utils.UploadFilesTask.UploadCompletedListener;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.ThumbImageAdapter;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.ActionSheet;
import com.vellario.dreamtree.app.view.ActionSheet.ActionSheetListener;
import com.vellario.dreamtree.app.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class AddNewsActivity extends StatisticsActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	Button publish;
	ImageView attach;
	EditText title;
	EditText content;
	/**
	 * Horizontal strip of selected image thumbnails, backed by imageAdapter_.
	 */
	HorizontalListView imageList_;
	Spinner classes;
	
	public static final String EXTRA_NEWS_TYPE = "extra_news_type";
	
	/**
	 * Upper bound on attached images, checked before opening the photo sheet, when re-launching
	 * the camera, and when telling the album picker how many more may be chosen.
	 */
	final int MAX_IMAGE_COUNT = 9;
	
	/**
	 * Compared against the title length with leading and trailing whitespace removed, so 30
	 * letters followed by 5 spaces counts as 30 and passes.
	 */
	static final int MAX_TITLE_LENGTH = 32;
	
	/**
	 * Absolute path of the file the camera is writing to; takingPhoto sets it to null while
	 * creating a file and to the path once one exists.
	 */
	String currentImageFile_ = "";
	ThumbImageAdapter imageAdapter_;
	
	/**
	 * Adapter position recorded on the last long press, read later by the delete context-menu
	 * action.
	 */
	int longClickedImagePosition_;
	
	TextView actionBarTitle;
	
	// 1 - school news, 2 - class news, 3 - internal school news
	int type_ = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An intent without the news-type extra is rejected outright rather than defaulting, so a
		// caller must always supply it.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_NEWS_TYPE)) {
			throw new IllegalArgumentException("News type is required.");
		}
		
		// Values other than 1 and 3 fall through to the class-news branches in the publish
		// handler, including the default 0.
		type_ = getIntent().getIntExtra(EXTRA_NEWS_TYPE, 0);
		
		// Teachers get the layout that contains the class spinner; the spinner is only looked up
		// and wired when this check passes again below.
		if (User.isTeacher(this)) {
			setContentView(R.layout.activity_add_class_news);
		} else {
			setContentView(R.layout.activity_add_school_announcement);
		}

		Utils.setCustomViewWithBack(this, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
		// Any type outside 1, 2 and 3 leaves the action bar title as the layout set it.
		if (type_ == 1) {
			actionBarTitle.setText(R.string.add_school_news);
		} else if (type_ == 3){
			actionBarTitle.setText(R.string.add_school_news_internal);
		}else if (type_ == 2) {
			actionBarTitle.setText(R.string.add_class_news);
		}
		
		title = (EditText) findViewById(R.id.activity_add_school_announcement_title);
		content = (EditText) findViewById(R.id.activity_add_school_announcement_content);
		publish = (Button) findViewById(R.id.activity_add_school_announcement_publish);
		attach = (ImageView) findViewById(R.id.activity_add_school_announcement_attach);
		imageList_ = (HorizontalListView) findViewById(R.id.activity_add_school_announcement_images);
		
		// Created with a null cursor; onLoadFinished swaps in the class list. It binds the
		// class_name column to the spinner row text.
		classesAdapter_ = new SimpleCursorAdapter(this, 
				R.layout.spinner_item, 
				null, 
				new String[] {"class_name"}, 
				new int[] {R.id.spinner_item}, 
				0);
		// The spinner and its loader exist only for teachers; for other users classes stays null
		// and selectedClassId_ keeps its default.
		if (User.isTeacher(this)) {
			classes = (Spinner) findViewById(R.id.activity_add_school_announcement_classes);
			classes.setAdapter(classesAdapter_);
			classes.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Cursor c = classesAdapter_.getCursor();
					// The adapter's cursor may still be null before the loader delivers, or the
					// position may be out of range, so the class id is only read when the move
					// succeeds.
					if (c != null && c.moveToPosition(position)) {
						selectedClassId_ = c.getInt(c.getColumnIndex("class_id"));
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
			});
			// Starts the class-list query; results arrive in onLoadFinished through this
			// activity's LoaderCallbacks.
			getLoaderManager().initLoader(CLASS_LIST_LOADER_ID, null, this);
		}
		
		attach.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// imageAdapter_ is assigned near the end of onCreate, which is safe because this
				// listener only runs on a click after onCreate returns.
				if (getSelectedImageCount() >= MAX_IMAGE_COUNT) {
					Utils.showToast(AddNewsActivity.this, R.string.max_image_selection_reached);
				} else {
					Utils.showPhotoSheet(AddNewsActivity.this, new ActionSheetListener() {
	
						@Override
						public void onDismiss(ActionSheet actionSheet,
								boolean isCancel) {
						}
	
						@Override
						public void onOtherButtonClick(ActionSheet actionSheet, int index) {
							// Index 0 of the photo sheet opens the camera and index 1 opens the
							// album picker; other indexes do nothing.
							switch (index) {
								case 0: {
									takingPhoto();
								} break;
								case 1: {
									choosingFile();
								} break;
							}
						}
	
						
					});
				}
			}
			
		});
		
		publish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and only the first failing one shows a toast:
				// network, empty title, empty content, then title length.
				if (!Utils.isNetworkConnected(AddNewsActivity.this)) {
					Utils.showToast(AddNewsActivity.this, R.string.no_network);
				} else if (TextUtils.isEmpty(title.getText())) {
					Utils.showToast(AddNewsActivity.this, R.string.empty_title);
				} else if (TextUtils.isEmpty(content.getText())) {
					if (type_ == 2) {
						Utils.showToast(AddNewsActivity.this, R.string.empty_content);
					} else {
						Utils.showToast(AddNewsActivity.this, R.string.empty_main_body);
					}
				} else if (TextUtils.getTrimmedLength(title.getText()) > MAX_TITLE_LENGTH) {
					Utils.showToast(AddNewsActivity.this, R.string.title_too_long);
				} else {
					// Disabling the button stops a second tap from starting a duplicate publish;
					// every failure callback below re-enables it.
					publish.setEnabled(false);
					
					final ProgressDialog dialog = new ProgressDialog(AddNewsActivity.this);
					dialog.setMessage(getString(R.string.uploading));
					// Non-cancelable so the user cannot leave the dialog while the request chain
					// is still running.
					dialog.setCancelable(false);
					dialog.show();
					
					// The body and school id are captured once here so the nested callbacks build
					// the push alert from the text as it was when publish was tapped.
					final String contentString = content.getText().toString();
					final int schoolId = LocalStorage.schoolId(AddNewsActivity.this);
					
					ArrayList<String> keys = new ArrayList<String>();
					// No images means no signature or upload step is needed, so the news is posted
					// directly with the empty keys list.
					if (imageAdapter_.getCount() == 0) {
						// Type 3 posts internal school news, type 1 school news, and every other
						// value class news using selectedClassId_.
						if (type_ == 3) {
							User.addSchoolNewsInternal(AddNewsActivity.this, 
								schoolId, 
								title.getText().toString(),
								content.getText().toString(), 
								keys, 
								new RequestCompletedListener() {
	
									@Override
									public void onSucceed(JSONObject response) {
										JSONObject data = new PushMessage.Builder().
												action("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL").
												userId(LocalStorage.userId(AddNewsActivity.this)).
												alert(contentString).
												build().
												toJSONObject();
										// The push goes out only after the server accepted the
										// news, to the channel derived from the school id.
										PushMessage.send(MessageChannel.schoolNewsInternal(schoolId), data);
										// The result is set before finish so the calling activity
										// receives RESULT_OK.
										setResult(RESULT_OK);
										finish();
										// finish only schedules the activity's teardown, so the
										// dialog can still be dismissed on the next line.
										dialog.dismiss();
									}
	
									@Override
									public void onFail(JSONObject response) {
										// On a failed post the server's message is shown if the
										// response has one, otherwise the generic failure text.
										publish.setEnabled(true);
										Utils.showToast(AddNewsActivity.this, 
												response.optString("message", getString(R.string.operation_failed))
												);
										dialog.dismiss();
									}
								}
							);
						} else if (type_ == 1) {
							User.addSchoolNews(AddNewsActivity.this, 
									LocalStorage.schoolId(AddNewsActivity.this),
									title.getText().toString(),
									content.getText().toString(), 
									keys,
									new RequestCompletedListener() {

										@Override
										public void onSucceed(JSONObject response) {
											JSONObject data = new PushMessage.Builder().
													action("com.vellario.dreamtree.app.SCHOOL_NEWS").
													userId(LocalStorage.userId(AddNewsActivity.this)).
													alert(contentString).
													build().
													toJSONObject();
											PushMessage.send(MessageChannel.schoolNews(schoolId), data);
											setResult(RESULT_OK);
											finish();
											dialog.dismiss();
										}

										@Override
										public void onFail(JSONObject response) {
											publish.setEnabled(true);
											Utils.showToast(AddNewsActivity.this, 
													response.optString("message", getString(R.string.operation_failed))
													);
											dialog.dismiss();
										}
									}
							);
						} else {
							// Uses selectedClassId_, which holds the class the spinner last
							// reported, or 0 if none was selected.
							User.addClassNews(AddNewsActivity.this, 
								selectedClassId_,
								title.getText().toString(),
								content.getText().toString(), 
								keys, 
								new RequestCompletedListener() {
	
									@Override
									public void onSucceed(JSONObject response) {
										// Unlike the school branches, the alert reads the content
										// field again at callback time instead of the captured
										// contentString.
										JSONObject data = new PushMessage.Builder().
												action("com.vellario.dreamtree.app.CLASS_NEWS").
												userId(LocalStorage.userId(AddNewsActivity.this)).
												alert(content.getText().toString()).
												build().
												toJSONObject();
										PushMessage.send(MessageChannel.classNews(selectedClassId_), data);
										setResult(RESULT_OK);
										finish();
										dialog.dismiss();
									}
	
									@Override
									public void onFail(JSONObject response) {
										publish.setEnabled(true);
										Utils.showToast(AddNewsActivity.this, 
												response.optString("message", getString(R.string.operation_failed))
												);
										dialog.dismiss();
									}
								}
							);
						}
					} else {
						// With images the flow is three steps in sequence: get a signature for
						// that many files, upload them, then post with the keys the signature
						// provides.
						if (type_ == 3) {
							User.signature(AddNewsActivity.this, 
									"news", 
									imageAdapter_.getCount(), 
									new RequestCompletedListener() {
	
										@Override
										public void onSucceed(JSONObject response) {
											// The signature is built from the response's data
											// object and shared by the uploader and the final
											// post, which sends signature.keys() as the image
											// references.
											final Signature signature = new Signature(response.optJSONObject("data"));
											
											// Uploads the adapter's current image paths; the
											// adapter must not change between the signature
											// request and this point or the counts will differ.
											final UploadFilesTask task = 
													new UploadFilesTask(
															signature,
															imageAdapter_.getItems(),
															new UploadCompletedListener() {
		
																@Override
																public void onSucceed() {
																	User.addSchoolNewsInternal(AddNewsActivity.this, 
																		schoolId, 
																		title.getText().toString(),
																		content.getText().toString(), 
																		signature.keys(), 
																		new RequestCompletedListener() {
		
																			@Override
																			public void onSucceed(JSONObject response) {
																				JSONObject data = new PushMessage.Builder().
																						action("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL").
																						userId(LocalStorage.userId(AddNewsActivity.this)).
																						alert(contentString).
																						build().
																						toJSONObject();
																				PushMessage.send(MessageChannel.schoolNewsInternal(schoolId), data);
																				setResult(RESULT_OK);
																				finish();
																				dialog.dismiss();
																			}
				
																			@Override
																			public void onFail(JSONObject response) {
																				publish.setEnabled(true);
																				Utils.showToast(AddNewsActivity.this, 
																						response.optString("message", getString(R.string.operation_failed))
																						);
																				dialog.dismiss();
																			}
																		});
																	}
		
																// An upload failure stops the chain before the news
																// is posted, so nothing is created on the server.
																@Override
																public void onFail() {
																	publish.setEnabled(true);
																	Utils.showToast(AddNewsActivity.this, R.string.failed_to_upload_files);
																	dialog.dismiss();
																}
		
															}
													);
											// The uploader is started right here inside the
											// signature callback, so uploading only begins once a
											// signature exists.
											task.run();
										}
	
										// A failed signature request falls back to a dedicated
										// message when the response carries none.
										@Override
										public void onFail(JSONObject response) {
											publish.setEnabled(true);
											Utils.showToast(AddNewsActivity.this, 
													response.optString("message", getString(R.string.failed_to_get_signatures))
													);
											dialog.dismiss();
										}
									}
							);
						} else if (type_ == 1) {
							User.signature(AddNewsActivity.this, 
									"news", 
									imageAdapter_.getCount(), 
									new RequestCompletedListener() {
	
										@Override
										public void onSucceed(JSONObject response) {
											final Signature signature = new Signature(response.optJSONObject("data"));
											
											final UploadFilesTask task = 
													new UploadFilesTask(
															signature,
															imageAdapter_.getItems(),
															new UploadCompletedListener() {
		
																@Override
																public void onSucceed() {
																	User.addSchoolNews(AddNewsActivity.this, 
																			LocalStorage.schoolId(AddNewsActivity.this),
																			title.getText().toString(),
																			content.getText().toString(), 
																			signature.keys(),
																			new RequestCompletedListener() {
				
																				@Override
																				public void onSucceed(JSONObject response) {
																					JSONObject data = new PushMessage.Builder().
																							action("com.vellario.dreamtree.app.SCHOOL_NEWS").
																							userId(LocalStorage.userId(AddNewsActivity.this)).
																							alert(contentString).
																							build().
																							toJSONObject();
																					PushMessage.send(MessageChannel.schoolNews(schoolId), data);
																					setResult(RESULT_OK);
																					finish();
																					dialog.dismiss();
																				}
				
																				@Override
																				public void onFail(JSONObject response) {
																					publish.setEnabled(true);
																					Utils.showToast(AddNewsActivity.this, 
																							response.optString("message", getString(R.string.operation_failed))
																							);
																					dialog.dismiss();
																				}
																			}
																	);
																}
		
																@Override
																public void onFail() {
																	publish.setEnabled(true);
																	Utils.showToast(AddNewsActivity.this, R.string.failed_to_upload_files);
																	dialog.dismiss();
																}
		
															}
													);
											task.run();
										}
	
										@Override
										public void onFail(JSONObject response) {
											publish.setEnabled(true);
											Utils.showToast(AddNewsActivity.this, 
													response.optString("message", getString(R.string.failed_to_get_signatures))
													);
											dialog.dismiss();
										}
									}
							);
						} else {
							// Same signature, upload and post chain as the other types, ending
							// with addClassNews and a class-news push.
							User.signature(AddNewsActivity.this, 
									"news", 
									imageAdapter_.getCount(), 
									new RequestCompletedListener() {
	
										@Override
										public void onSucceed(JSONObject response) {
											final Signature signature = new Signature(response.optJSONObject("data"));
											
											final UploadFilesTask task = 
													new UploadFilesTask(
															signature,
															imageAdapter_.getItems(),
															new UploadCompletedListener() {
		
																@Override
																public void onSucceed() {
																	User.addClassNews(AddNewsActivity.this, 
																		selectedClassId_,
																		title.getText().toString(),
																		content.getText().toString(), 
																		signature.keys(), 
																		new RequestCompletedListener() {
		
																			@Override
																			public void onSucceed(JSONObject response) {
																				JSONObject data = new PushMessage.Builder().
																						action("com.vellario.dreamtree.app.CLASS_NEWS").
																						userId(LocalStorage.userId(AddNewsActivity.this)).
																						alert(content.getText().toString()).
																						build().
																						toJSONObject();
																				PushMessage.send(MessageChannel.classNews(selectedClassId_), data);
																				setResult(RESULT_OK);
																				finish();
																				dialog.dismiss();
																			}
				
																			@Override
																			public void onFail(JSONObject response) {
																				publish.setEnabled(true);
																				Utils.showToast(AddNewsActivity.this, 
																						response.optString("message", getString(R.string.operation_failed))
																						);
																				dialog.dismiss();
																			}
																		});
																	}
		
																@Override
																public void onFail() {
																	publish.setEnabled(true);
																	Utils.showToast(AddNewsActivity.this, R.string.failed_to_upload_files);
																	dialog.dismiss();
																}
		
															}
													);
											task.run();
										}
	
										@Override
										public void onFail(JSONObject response) {
											publish.setEnabled(true);
											Utils.showToast(AddNewsActivity.this, 
													response.optString("message", getString(R.string.failed_to_get_signatures))
													);
											dialog.dismiss();
										}
									}
							);
						}
					}
				}
			}

		});
		
		// Starts empty; addImage and the delete menu are the only places in this class that change
		// its contents.
		imageAdapter_ = new ThumbImageAdapter(this, R.layout.thumb_image_item, new ArrayList<String>());
		
		imageList_.setAdapter(imageAdapter_);
		imageList_.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AddNewsActivity.this, ImageViewActivity.class);
				// The full path list is passed so the viewer can page through every image,
				// starting at the tapped one.
				intent.putStringArrayListExtra(Intent.ACTION_VIEW, imageAdapter_.getItems());
				intent.putExtra("default_position", position);
				startActivity(intent);
			}

		});
		
		// Registers the strip so long presses can raise the menu built in onCreateContextMenu.
		registerForContextMenu(imageList_);
		imageList_.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Returning true marks the long press as handled; the stored position is what the
				// delete action acts on.
				longClickedImagePosition_ = position;
				return true;
			}
			
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera result carries no path; the image is found through currentImageFile_, set
		// before the capture started.
		if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
	    	// A null path means file creation failed in takingPhoto, so there is nothing to scan
	    	// or add.
	    	if (currentImageFile_ != null) {
	        	// The media-scanner broadcast lets the new photo show up in the device gallery.
	        	Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
	        	Uri contentUri = Uri.fromFile( new File(currentImageFile_) );
	        	mediaScanIntent.setData(contentUri);
	        	sendBroadcast(mediaScanIntent);
	        	addImage(currentImageFile_);
	    	}
	        
	        // keep the camera open until the image limit is reached
	        if (getSelectedImageCount() < MAX_IMAGE_COUNT) {
	        	takingPhoto();
	        }
		} else if (requestCode == MULTI_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			// The album picker returns its choices as a string list under selected_images; each
			// one goes through addImage, so duplicates are dropped.
			ArrayList<String> selectedImages = data.getStringArrayListExtra("selected_images");
			int l = selectedImages.size();
			for (int i=0; i<l; i++) {
				addImage(selectedImages.get(i));
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.add_homework_thumb_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_add_homework_thumb_list_delete: {
				// Guards against a stale position left over from an earlier long press after the
				// list has shrunk.
				if (longClickedImagePosition_ < imageAdapter_.getCount()) {
					imageAdapter_.remove(imageAdapter_.getItem(longClickedImagePosition_));
				}
				result = true;
			} break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	private void addImage(String image) {
		// Paths already in the adapter are skipped, so choosing the same image twice attaches it
		// once.
		if (!imageAdapter_.hasItem(image)) {
			imageAdapter_.add(image);
		}
	}
	
	private void takingPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// Cleared first so a failed file creation cannot leave an older path for
			// onActivityResult to reuse.
			currentImageFile_ = null;
			File imageFile = Utils.createImageFile(this);
			if (imageFile == null) {
				Utils.showToast(this, R.string.failed_to_create_file);
				return;
			} else {
				// The camera app writes the full-size image to this file instead of returning a
				// thumbnail in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
				currentImageFile_ = imageFile.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Utils.showToast(this, R.string.failed_to_create_file);
			return;
		}
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}
	
	private void choosingFile() {
		Intent intent = new Intent(this, AlbumListActivity.class);
		// Tells the picker how many slots remain, for example 9 minus 6 selected gives 3.
		intent.putExtra("max_selectable_image_count", MAX_IMAGE_COUNT - getSelectedImageCount());
		startActivityForResult(intent, MULTI_IMAGE_REQUEST_CODE);
	}
	
	private int getSelectedImageCount() {
		return imageAdapter_.getCount();
	}
	
	/**
	 * Distinct request codes let onActivityResult tell camera results apart from album-picker
	 * results.
	 */
	private final int CAMERA_REQUEST_CODE = 1;
	private final int MULTI_IMAGE_REQUEST_CODE = 4;
    
	final static int CLASS_LIST_LOADER_ID = 200;
	/**
	 * Class chosen in the spinner and used by class-news posts and pushes; it holds 0 until a
	 * selection is made.
	 */
	int selectedClassId_;
	SimpleCursorAdapter classesAdapter_;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// SimpleCursorAdapter needs the _id column; class_id is read on selection and class_name
		// is shown.
		String[] columns = new String[]{"_id", "class_id", "class_name", "role"};
		CursorLoader loader = new CursorLoader(this, 
				BoundClassProvider.CONTENT_URI, 
				columns, 
				null,
				null,
				null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the class-list loader is handled; results for any other id are ignored.
		switch (loader.getId()) {
			case CLASS_LIST_LOADER_ID: {
				classesAdapter_.swapCursor(data);
			} break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor from the adapter keeps the spinner from reading a cursor the loader
		// is about to close.
		classesAdapter_.swapCursor(null);
	}
	
}
