package com.jd.smart.jdlink.config.ble.base;

/** The Wi-Fi status a device reports while it is configured (2: on the network), and the log. */
public interface WifiStatusListener {
    void onWifiStatus(String address, int status);

    void onDebugLog(String log);
}
