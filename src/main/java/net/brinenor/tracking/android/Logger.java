/*
 * Writes to the Android log under one tag. Warnings and errors are always written; debug lines are
 * written only while setDebug(true) is in effect.
 */
package net.brinenor.tracking.android;

import android.util.Log;

/**
 * The library's log. Debug lines are written only in TrackingMode.Debug.
 */
final class Logger {

    private static final String tag = "BrinenorTracking";
    /**
     * Volatile, so a mode set on one thread is seen by logging calls made on other threads.
     */
    private static volatile boolean debug = false;

    private Logger() {
    }

    static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    static void debug(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    static void debug(String message, Throwable throwable) {
        if (debug) {
            Log.d(tag, message, throwable);
        }
    }

    static void warn(String message) {
        Log.w(tag, message);
    }

    static void warn(String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    static void error(String message) {
        Log.e(tag, message);
    }
}
