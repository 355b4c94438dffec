/*
 * Holds build-wide constants: the API host, which a dreamtree.host system property can override, a
 * store page address, and a test and a production pair of cloud app id and key.
 */
package com.vellario.dreamtree.app;

public class Configure {


    public static final boolean MODE_DEBUG = false;

    public static final String HOST = System.getProperty("dreamtree.host", "https://backend.example/api/v1/");

    public static final String APP_STORE_URL = "http://www.wandoujia.com/";


    public static final String TEST_LEAN_CLOUD_APP_ID = "YOUR_TEST_LEAN_CLOUD_APP_ID";
    public static final String TEST_LEAN_CLOUD_APP_KEY = "YOUR_TEST_LEAN_CLOUD_APP_KEY";

    public static final String LEAN_CLOUD_APP_ID = "YOUR_LEAN_CLOUD_APP_ID";
    public static final String LEAN_CLOUD_APP_KEY = "YOUR_LEAN_CLOUD_APP_KEY";


    public static String getLeanCloudAppId() {
        // MODE_DEBUG is a compile-time false, so both getters return the non-test id and key.
        if (MODE_DEBUG) {
            return TEST_LEAN_CLOUD_APP_ID;
        }
        return LEAN_CLOUD_APP_ID;
    }

    public static String getLeanCloudAppKey() {
        if (MODE_DEBUG) {
            return TEST_LEAN_CLOUD_APP_KEY;
        }
        return LEAN_CLOUD_APP_KEY;
    }


}
