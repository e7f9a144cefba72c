package com.solvirio.dingdong.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The phone's Wi-Fi networks: which one it is on, and switching to another. */
public class WifiAdmin {

    private final WifiManager wifiManager;

    public WifiAdmin(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** The network id the phone is on, or -1. */
    public int currentNetwork() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? -1 : info.getNetworkId();
    }

    /** The SSID the phone is on, without quotes, or "". */
    public String currentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID().replaceAll("^\"|\"$", "");
    }

    /** Joins an open network (a speaker's access point); returns its network id. */
    public int connectOpen(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int id = wifiManager.addNetwork(config);
        if (id >= 0) wifiManager.enableNetwork(id, true);
        return id;
    }

    /** Goes back to a saved network. */
    public void connect(int networkId) {
        if (networkId >= 0) wifiManager.enableNetwork(networkId, true);
    }
}
