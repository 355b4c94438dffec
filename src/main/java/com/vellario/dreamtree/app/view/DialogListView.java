package com.vellario.dreamtree.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.vellario.dreamtree.app.R;

public class DialogListView {

    private Context  context_;
    private int      layoutId_;
    private Dialog   dialog_;
    private ListView listView_;

    public DialogListView(Context context,
                          int layoutId) {
        context_ = context;
        layoutId_ = layoutId;

        dialog_ = new Dialog(context_, R.style.DialogTheme);
        dialog_.setCancelable(true);
        dialog_.setCanceledOnTouchOutside(true);

        View customView = ((Activity) context_).getLayoutInflater().inflate(layoutId_, null, false);
        listView_ = (ListView) customView.findViewById(R.id.dialog_simple_list_1);

        // 设置内容
        dialog_.setContentView(customView);

        // 设置对齐
        dialog_.getWindow().setGravity(Gravity.BOTTOM);

        // 设置填充
        dialog_.getWindow().getAttributes().horizontalMargin = 0F;

        // 设置宽度
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog_.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    public ListView getListView() { return listView_; }
    public Dialog getDialog() { return dialog_; }
}
