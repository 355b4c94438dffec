/*
 * Feeds a ViewPager with zoomable PhotoView pages, one per image path, each showing a progress bar
 * until Glide finishes or fails. A request listener hides the bar and, on failure, shows a toast
 * through the context cast to Activity. Long-pressing an image opens a dialog whose view, when
 * tapped, loads the full bitmap again, writes it to a file in public storage and broadcasts a
 * media scan for it. Each page view is its own key: added in instantiateItem, removed in
 * destroyItem and matched by identity in isViewFromObject.
 */
package com.vellario.dreamtree.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {

    Context context_;
    /**
     * Replaced by the caller's list in the constructor, not copied.
     */
    List<String> images_ = new ArrayList<>();

    public ImagePagerAdapter(Context context, List<String> images) {
        context_ = context;
        images_ = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; the container add at the end of the method attaches it.
        View view = LayoutInflater.from(context_).inflate(R.layout.image_view_list_item, null);
        PhotoView iv = (PhotoView) view.findViewById(R.id.image_view_list_item_1);
        final String imagePath = images_.get(position);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.image_view_list_item_progress_bar);
        // Shown before loading starts; with an empty path no request runs, so nothing hides it
        // again.
        pb.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(context_).load(Utils.getImagePath(imagePath))
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .crossFade()
                .listener(new ImageLoadedListener(pb) {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        // Returning false from either callback lets Glide go on to update the
                        // target itself, with the loaded image or the error state, after the bar
                        // is hidden.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        // The toast helper takes an Activity, so this path requires context_ to be
                        // one, as the long-press dialog code below does too.
                        Utils.showToast((Activity) context_, R.string.failed_to_load_image);
                        return false;
                    }
                })
                .into(iv);
            if (iv != null) {
                iv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
                        // The dialog is created empty and receives its content through setView
                        // just before show.
                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(true);
                        Activity activity = (Activity)context_;

                        LayoutInflater inflater = activity.getLayoutInflater();
                        View dlg = inflater.inflate(R.layout.image_context, (ViewGroup) activity.findViewById(R.id.toast));
                        dlg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reloads the image at its original size for the saved file.
                                Glide.with(context_).load(Utils.getImagePath(imagePath)).asBitmap().into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bm, GlideAnimation glideAnimation) {
                                        try {
                                            File file = Utils.createImageFileInPublicDirectory();
                                            // Two failure routes end in the same toast:
                                            // storeBitmap returning false, or the file creation or
                                            // write throwing IOException.
                                            if ( Utils.storeBitmap(bm, file) ){
                                                Utils.showToast((Activity) context_ ,R.string.succeed_to_save_photo);

                                                // The media scanner broadcast registers the new file
                                                // so gallery apps can list it.
                                                Intent mediaScanIntent = new Intent(
                                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                Uri contentUri = Uri.fromFile(file);
                                                mediaScanIntent.setData(contentUri);
                                                context_.sendBroadcast(mediaScanIntent);
                                            } else {
                                                Utils.showToast((Activity) context_ ,R.string.failed_to_save_photo);
                                            }

                                        } catch(IOException e) {
                                            Utils.showToast((Activity) context_ ,R.string.failed_to_save_photo);
                                        }

                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        // A failed reload of the bitmap is reported to the user as
                                        // a failed save.
                                        Utils.showToast((Activity) context_ ,R.string.failed_to_save_photo);
                                    }
                                });

                                // Dismissed right after the load is started, so the save completes
                                // after the dialog is gone and reports only through a toast.
                                dialog.dismiss();
                            }
                        });
                        dialog.setView(dlg);
                        dialog.show();

                        // Returning false leaves the long press unconsumed, so other long-click
                        // handling on the view may still run.
                        return false;
                    }
                });

            }
        }
        container.addView(view);
        return view;
    }

    /**
     * Base listener that only carries the page's progress bar; the anonymous subclass in
     * instantiateItem overrides both callbacks, and these defaults let Glide handle either
     * outcome.
     */
    private class ImageLoadedListener implements RequestListener {

        ProgressBar progressBar;

        public ImageLoadedListener(ProgressBar pb){
            progressBar = pb;
        }

        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }

        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            return false;
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View)view);
    }

    @Override
    public int getCount() {
        return images_.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity match works because instantiateItem returns the page view itself.
        return view == object;
    }
}
