// Stand-in for the Umeng update SDK: there is no update server, so a check answers "no update"
// (status 1) later on the main looper to the listener set by then.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static UmengUpdateListener listener;

    public static void setDefault() {
    }

    public static void setUpdateListener(UmengUpdateListener l) {
        listener = l;
    }

    public static void update(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onUpdateReturned(1, null);
            }
        });
    }

    public static void forceUpdate(Context context) {
        update(context);
    }

    /**
     * Does nothing in this stub, unlike Umeng, which shows an update dialog.
     */
    public static void showUpdateDialog(Context context, UpdateResponse info) {
    }
}
