// Stand-in for the LeanCloud SDK: records the push channels this app is subscribed to (push is in-process).
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushService {
    static final Set<String> channels = new HashSet<String>();

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        channels.add(channel);
    }

    public static void unsubscribe(Context context, String channel) {
        channels.remove(channel);
    }
}
