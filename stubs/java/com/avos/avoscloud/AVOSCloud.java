// Stand-in for the LeanCloud SDK: keeps the application context that the in-process push and chat use.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static Context applicationContext;

    /**
     * appId and appKey are ignored, unlike the SDK, which uses them to reach its service.
     */
    public static void initialize(Context ctx, String appId, String appKey) {
        applicationContext = ctx.getApplicationContext();
    }
}
