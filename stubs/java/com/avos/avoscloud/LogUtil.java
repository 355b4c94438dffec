// Stand-in for the LeanCloud SDK: its error logger, writing to the Android log.
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
    public static class log {
        public static void e(String tag, Exception e) {
            Log.e(tag, String.valueOf(e.getMessage()), e);
        }
    }
}
