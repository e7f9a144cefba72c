/*
 * Every tracking call ends in sendPageView or the five-argument sendClick, and each writes one
 * line to the log under the tag Track. The shorter overloads only fill missing fields with empty
 * strings.
 */
package com.jd.lib.link.utils;

import android.content.Context;

import com.jd.lib.link.log.Logger;

/**
 * The app's tracker. Each page view and click is written to the log.
 */
public class TrackUtil {

    private static final String TAG = "Track";

    public static void sendPageView(Context context, String pageId) {
        Logger.info(TAG, "page " + pageId);
    }

    public static void sendClick(Context context, String eventId, String pageName, String pageId) {
        // An absent param is logged as "param=" with nothing after it.
        sendClick(context, eventId, pageName, "", pageId);
    }

    public static void sendClick(Context context, String eventId, String pageName, String param, String pageId) {
        Logger.info(TAG, "click " + eventId + " page=" + pageName + " param=" + param + " pageId=" + pageId);
    }

    public static void sendClickData(Context context, String eventId, String pageName, String pageId) {
        sendClick(context, eventId, pageName, pageId);
    }

    public static void trackEvent(Context context, String eventId) {
        // Page name and id go as empty strings, so the line ends with empty page= and pageId=
        // fields.
        sendClick(context, eventId, "", "");
    }

    public static void trackEvent(Context context, String eventId, String pageName, String pageId) {
        sendClick(context, eventId, pageName, pageId);
    }
}
