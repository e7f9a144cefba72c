package com.solvirio.dingdong.util;

import android.util.Log;

/** The speaker SDK's logger, over android.util.Log; debug and info lines only while debugEnabled. */
public final class Logger {

    public static boolean debugEnabled = true;

    public static void debug(String tag, String msg) {
        if (debugEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
