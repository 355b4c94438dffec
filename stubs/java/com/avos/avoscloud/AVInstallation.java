// Stand-in for the LeanCloud SDK: the device installation; with in-process push there is nothing to register.
package com.avos.avoscloud;

public class AVInstallation {
    private static final AVInstallation current = new AVInstallation();

    public static AVInstallation getCurrentInstallation() {
        return current;
    }

    /**
     * Reports success at once without contacting any server, unlike the SDK, which saves the
     * installation in the background.
     */
    public void saveInBackground(SaveCallback callback) {
        callback.done(null);
    }
}
