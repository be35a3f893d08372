package com.hd.fashion.util;

import android.util.Log;

/**
 * Log output of the app. Messages go out at debug level under the caller's tag; exceptions with
 * their stack trace under one app tag. The other names are the same two calls.
 */
public class Logger {
    private static final String TAG = "TattooMaker";

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void logInfo(String tag, String message) {
        debug(tag, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    public static void error(Exception e) {
        logException(e);
    }

    public static void logError(Exception e) {
        logException(e);
    }
}
