/*
 * Shows device images from a MediaStore cursor in a grid and tracks which file paths the user has
 * picked. getView reads the DATA column at each position, loads a Glide thumbnail and shows the
 * check icon when that path is in the selection list; toggleSelection, given a cell's image view,
 * flips that path's membership and updates the cell's icon directly. The cursor is cached in
 * cursor_, and swapCursor keeps it in step with the superclass so getView reads the current
 * cursor.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.bumptech.glide.Glide;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

import java.util.ArrayList;

public class ImageGalleryCursorAdapter extends SimpleCursorAdapter {

    /**
     * Selection in pick order, keyed by file path; getSelectedImages hands out this list itself,
     * so callers see later changes and their own changes reach the adapter.
     */
    ArrayList<String> selectedImages_ = new ArrayList<>();
    Context context_;
    Cursor cursor_;

    public ImageGalleryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        context_ = context;
        cursor_ = c;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context_).inflate(R.layout.grid_item_image, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            // View lookups happen only when a cell is first inflated; recycled cells reuse the
            // references stored in the holder.
            viewHolder.thumb = (SelectedImageView) convertView.findViewById(R.id.grid_item_simple_image);
            viewHolder.iconSelected = (ImageView) convertView.findViewById(R.id.grid_item_image_ic_selected);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        SelectedImageView iv = viewHolder.thumb;
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        // Stays null when there is no cursor or the position can't be reached, in which case the
        // cell's previous image and selected tag are left as they were.
        String url = null;
        if (cursor_ != null && cursor_.moveToPosition(position)) {
            int column = cursor_.getColumnIndex(MediaStore.Images.Media.DATA);
            url = cursor_.getString(column);
            // Stored on the view so toggleSelection and isSelected(SelectedImageView) can find the
            // path from the view alone.
            iv.setSelectedTag(url);

            if (!TextUtils.isEmpty(url)) {
                Glide.with(context_).load(Utils.getThumbnailPath(url))
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .crossFade()
                    .into(iv);
            }
        }
        // Set on every bind, because a recycled cell may still show the icon state of a different
        // path.
        viewHolder.iconSelected.setVisibility(isSelected(url) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor_ = c;
        return super.swapCursor(c);
    }

    static class ViewHolder {
        SelectedImageView thumb;
        ImageView iconSelected;
    }

    public void toggleSelection(SelectedImageView iv) {
        String url = iv.getSelectedTag();
        boolean selected = !isSelected(url);

        if (selected) {
            selectedImages_.add(url);
        }else {
            // remove(Object) drops only the first match, which suffices since add runs only when
            // the path is absent, so no path is stored twice.
            selectedImages_.remove(url);
        }

        // Relies on the check icon being found through the image view's parent, the same cell
        // layout that getView inflates.
        ViewGroup parent = (ViewGroup) iv.getParent();
        ImageView selectedIcon = (ImageView)parent.findViewById(R.id.grid_item_image_ic_selected);
        selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    public int getSelectedCount() {
        return selectedImages_.size();
    }

    public boolean isSelected(String url){
        return selectedImages_.indexOf(url) >= 0;
    }

    public boolean isSelected(SelectedImageView iv) {
        return selectedImages_.indexOf(iv.getSelectedTag()) >= 0;
    }

    public ArrayList<String> getSelectedImages() {
        return selectedImages_;
    }
}
