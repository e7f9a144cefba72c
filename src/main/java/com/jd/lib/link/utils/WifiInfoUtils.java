package com.jd.lib.link.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * What the phone knows of the Wi-Fi it is on, for the configuration stats. The router's own
 * vendor, model, version and client count are not visible to the phone and stay empty.
 */
public class WifiInfoUtils {

    public static class WifiInfo {
        public String ssid = "";
        public String displaySsid = "";
        public int rssi;
        public String routerVendor = "";
        public String routerModel = "";
        public String routerVersion = "";
        public int connectionCount;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiInfo info = new WifiInfo();
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo connection = manager == null ? null : manager.getConnectionInfo();
        if (connection != null && connection.getSSID() != null) {
            info.ssid = connection.getSSID();
            info.displaySsid = info.ssid.replaceAll("^\"|\"$", "");
            info.rssi = connection.getRssi();
        }
        return info;
    }
}
