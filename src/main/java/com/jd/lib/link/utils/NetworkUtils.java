/*
 * Answers whether there is a connected active network and whether it is Wi-Fi, from
 * ConnectivityManager's active network info. A missing manager or network counts as not connected.
 */
package com.jd.lib.link.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jd.lib.link.LinkApplication;

public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        // Uses the application context so callers without a Context can ask.
        return isNetworkAvailable(LinkApplication.getAppContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** "wifi", "mobile", or "none" when nothing is connected. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) return "none";
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Package-private so that WifiUtils shares this same lookup.
     */
    static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
