/*
 * Builds a dialog docked to the bottom of the screen, holding one button per title plus a trailing
 * Cancel button. The isCancel_ flag records how the sheet closed. It starts true and is cleared
 * only by a title button. The dialog's dismiss listener reports that flag through onDismiss, so
 * Cancel and a tap outside both arrive as a cancel. show must be called for the sheet to appear.
 */
package com.vellario.dreamtree.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vellario.dreamtree.app.R;

/**
 * A bottom sheet of buttons, indexed from 0, above a Cancel button. Tapping a button or outside
 * the sheet dismisses it.
 */
public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    Dialog dialog_;
    /**
     * Stays true unless a title button is tapped, so the Cancel button and a touch outside both
     * report isCancel as true.
     */
    boolean isCancel_ = true;

    public ActionSheet(Activity activity, String[] titles, final ActionSheetListener listener) {
        dialog_ = new Dialog(activity, R.style.DialogTheme);
        dialog_.setCanceledOnTouchOutside(true);

        // Eight density-independent pixels converted to pixels; at density 2.0 this is 16 px. The
        // same value is used for the layout padding and the gap above Cancel.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xFFEEEEEE);
        for (int i = 0; i < titles.length; i++) {
            // Copied to a final local so each anonymous listener captures its own index rather
            // than the loop variable.
            final int index = i;
            Button button = new Button(activity);
            button.setText(titles[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss so the dismiss listener sees false when it reads the
                    // flag.
                    isCancel_ = false;
                    dialog_.dismiss();
                    listener.onOtherButtonClick(ActionSheet.this, index);
                }
            });
            layout.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        Button cancel = new Button(activity);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without touching the flag, so onDismiss receives isCancel true.
                dialog_.dismiss();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding;
        layout.addView(cancel, lp);

        dialog_.setContentView(layout);
        dialog_.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(ActionSheet.this, isCancel_);
            }
        });

        // Gravity and a full-width layout applied to the window are what dock the sheet across the
        // bottom edge instead of centring it.
        Window window = dialog_.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void show() {
        dialog_.show();
    }
}
