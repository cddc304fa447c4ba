/*
 * Forwards error, debug and info messages to the Android log, all under the one ActSDK tag.
 */
package com.weltadex.actsdk;

import android.util.Log;

public class Logger {

    private static final String TAG = "ActSDK";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
