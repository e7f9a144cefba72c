/*
 * True only when the active network is connected and of Wi-Fi type. It reuses the NetworkUtils
 * lookup with the application context.
 */
package com.jd.lib.link.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jd.lib.link.LinkApplication;

public class WifiUtils {

    public static boolean isWifiConnected() {
        NetworkInfo info = NetworkUtils.activeNetwork(LinkApplication.getAppContext());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
