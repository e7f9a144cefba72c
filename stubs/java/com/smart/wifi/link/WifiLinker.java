/*
 * Stand-in for a vendor Wi-Fi provisioning library (not available here), which sends Wi-Fi
 * credentials to devices in pairing mode. Here it keeps the last credentials it was given.
 */
package com.smart.wifi.link;

public class WifiLinker {

    private static final WifiLinker INSTANCE = new WifiLinker();

    public String ssid, password, userId, extra;

    public static WifiLinker getInstance() {
        return INSTANCE;
    }

    public synchronized void startLink(String ssid, String password, String userId, String extra) {
        this.ssid = ssid;
        this.password = password;
        this.userId = userId;
        this.extra = extra;
    }
}
