/*
 * Shows a grid of the shared-storage images whose bucket name matches the album extra, newest
 * taken first, and lets the user select some of them. A CursorLoader queries MediaStore and hands
 * each cursor to the adapter, which also keeps the selection. The grid click handler enforces the
 * limit, and the OK button returns a copy of the selection and closes.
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
import android.widget.Button;
import android.widget.GridView;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.MultiplePickIntent;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.adapter.ImageGalleryCursorAdapter;
import com.vellario.dreamtree.app.adapter.SelectedImageView;

import java.util.ArrayList;

/**
 * Picks up to "max_selectable_image_count" images of one album and returns their file paths in
 * "selected_images".
 */
public class MultiplePickActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds both the image cursor and the selected images.
     */
    ImageGalleryCursorAdapter adapter_;
    Button ok_;
    String album_;
    /**
     * Without the extra this is 0, so every attempt to select an image shows the limit toast.
     */
    int max_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_pick);
        album_ = getIntent().getStringExtra(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        max_ = getIntent().getIntExtra(MultiplePickIntent.MAX_SELECTABLE_COUNT, 0);
        setTitle(album_);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts with no cursor and empty column mappings; the loader supplies the cursor later.
        adapter_ = new ImageGalleryCursorAdapter(this, R.layout.grid_item_image, null, new String[0], new int[0], 0);
        GridView gridView = (GridView) findViewById(R.id.activity_multiple_pick_grid_view);
        gridView.setAdapter(adapter_);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectedImageView image = (SelectedImageView) view.findViewById(R.id.grid_item_simple_image);
                // Deselecting is always allowed; only adding a new image is blocked once max_ are
                // selected.
                if (!adapter_.isSelected(image) && adapter_.getSelectedCount() >= max_) {
                    Utils.showToast(MultiplePickActivity.this, R.string.max_selectable_image_reached);
                    return;
                }
                adapter_.toggleSelection(image);
                showCount();
            }
        });

        ok_ = (Button) findViewById(R.id.activity_multiple_pick_ok);
        // ok_ must be assigned first, as showCount writes to it.
        showCount();
        ok_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // A copy: the adapter's list is live.
                data.putStringArrayListExtra(MultiplePickIntent.SELECTED_IMAGES, new ArrayList<>(adapter_.getSelectedImages()));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // initLoader reuses an existing loader with this id, so a recreated activity gets the
        // current cursor without a new query.
        getLoaderManager().initLoader(LoaderIdentifier.IMAGES, null, this);
    }

    private void showCount() {
        ok_.setText(getString(R.string.ok_and_selected_images, adapter_.getSelectedCount(), max_));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cursor adapter needs the _id column; DATA is the file path that the adapter's
        // selection is built from.
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // The album name is bound as a selection argument instead of being pasted into the query
        // text.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", new String[]{album_},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter_.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it.
        adapter_.swapCursor(null);
    }
}
