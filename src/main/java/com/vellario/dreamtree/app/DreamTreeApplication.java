/*
 * Runs once per app process: sets up the LeanCloud SDK with the keys from Configure, registers
 * this device's installation record in the background, and makes MainActivity the default target
 * for push notifications.
 */
package com.vellario.dreamtree.app;

import android.app.Application;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.vellario.dreamtree.app.activity.MainActivity;

public class DreamTreeApplication extends Application {
    public static final String TAG = "DreamTreeApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the installation save and the push setup, since the SDK needs its app
        // id and key before any other call.
        AVOSCloud.initialize(this, Configure.getLeanCloudAppId(),
                Configure.getLeanCloudAppKey());
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    Log.e(TAG, "Save installation", e);
                }
            }
        });
        // 启动推送服务
        PushService.setDefaultPushCallback(this, MainActivity.class);
    }

}
