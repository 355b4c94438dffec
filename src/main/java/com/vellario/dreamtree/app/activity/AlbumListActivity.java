/*
 * Lists the device's image albums from MediaStore, one row per bucket with its image count, loaded
 * through a CursorLoader and swapped into the adapter. Tapping an album opens MultiplePickActivity
 * for that bucket and passes along the required "max_selectable_image_count" extra. When that
 * picker returns RESULT_OK, its result intent is handed back unchanged to this activity's caller
 * and this activity finishes.
 */
package com.vellario.dreamtree.app.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.RequestCode;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.adapter.AlbumListAdapter;

public class AlbumListActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The alias given to count(*) in the projection. The adapter's from mapping and the HAVING
     * clause both refer to the column by this name.
     */
    public static final String COLUMN_IMAGE_COUNT = "image_count";

    SimpleCursorAdapter adapter_;

    ListView listView;

    int max_selectable_count_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // The extra is mandatory, so the default of 0 in getIntExtra is never actually used.
        if (intent == null || !intent.hasExtra("max_selectable_image_count")) {
            throw new RuntimeException("Max selectable image number is required.");
        } else {
            max_selectable_count_ = intent.getIntExtra("max_selectable_image_count", 0);
        }

        String[] from = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, COLUMN_IMAGE_COUNT};
        int[] to = new int[]{R.id.album_list_item_name, R.id.album_list_item_count};

        // The cursor starts out null and is supplied by onLoadFinished once the loader delivers.
        adapter_ = new AlbumListAdapter(this, R.layout.album_list_item, null, from, to, 0);

        listView = (ListView) findViewById(R.id.activity_album_list_view);
        listView.setAdapter(adapter_);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The album is identified by its displayed name, which is sent as the
				// BUCKET_DISPLAY_NAME extra instead of the bucket id.
				TextView text = (TextView) view
						.findViewById(R.id.album_list_item_name);
				Intent intent = new Intent(AlbumListActivity.this,
                        MultiplePickActivity.class);
				intent.putExtra(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, text.getText().toString());
				intent.putExtra("max_selectable_image_count", max_selectable_count_);
                startActivityForResult(intent, RequestCode.MULTIPLE_PICK);
			}
		});

        LoaderManager manager = getLoaderManager();
        manager.initLoader(LoaderIdentifier.ALBUMS, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == LoaderIdentifier.ALBUMS) {
            String[] projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_ID
                    , MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
                    , MediaStore.Images.Media._ID
                    , "count(*) as " + COLUMN_IMAGE_COUNT,
                    MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

            // Selection is wrapped in parentheses by the provider, so it injects GROUP BY / HAVING clauses
            String select = "1" + ") GROUP BY 1, (2";
            String[] selectArgs = null;
            // Albums are sorted by name ascending. The MAX(date_taken) DESC term then orders
            // buckets that share a name by their newest photo.
            String order = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC, MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC";
            // Traced through, the selection reads "1) GROUP BY 1, (2) HAVING image_count > (0".
            // Once the provider wraps it in parentheses it becomes "(1) GROUP BY 1, (2) HAVING
            // image_count > (0)". That groups rows by the first two projection columns, bucket id
            // and display name, and keeps buckets with at least one image.
            cursorLoader = new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, select + ") HAVING "
                    + COLUMN_IMAGE_COUNT + " > (" + 0, selectArgs, order);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LoaderIdentifier.ALBUMS) {
            // This logging loop leaves the cursor after its last row. The adapter moves to each
            // row's position itself when binding, so the list is unaffected.
            while (data != null && data.moveToNext()) {
                Utils.log("Bucket id: " + data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)));
                Utils.log("Bucket name: " + data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)));
                Utils.log("data: " + data.getString(data.getColumnIndex(MediaStore.Images.Media.DATA)));
                Utils.log("count: " + data.getString(data.getColumnIndex(COLUMN_IMAGE_COUNT)));
            }

            adapter_.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it stops reading a cursor the loader is about to close.
		adapter_.swapCursor(null);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves this list open, so the user can choose another album.
		if (requestCode == RequestCode.MULTIPLE_PICK && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
