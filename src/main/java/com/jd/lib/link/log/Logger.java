/*
 * Static logging helpers over android.util.Log. debug, log and logVerbose write only while the
 * public DEBUG flag is true; info and both error methods always write. Messages go through
 * String.valueOf, so a null message is logged as "null".
 */
package com.jd.lib.link.log;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public class Logger {

    /**
     * Public and mutable. Setting it to false silences debug, log and logVerbose at once.
     */
    public static boolean DEBUG = true;
    private static final String TAG = "Link";

    public static void debug(String tag, Object msg) {
        if (DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void log(Object msg) {
        debug(TAG, msg);
    }

    public static void logVerbose(String tag, Object msg) {
        if (DEBUG) Log.v(tag, String.valueOf(msg));
    }

    public static void info(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(Object msg) {
        // A Throwable passed here is logged with its stack trace under tag "Link" and an empty
        // message; anything else is logged as text.
        if (msg instanceof Throwable) {
            error(TAG, "", (Throwable) msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
