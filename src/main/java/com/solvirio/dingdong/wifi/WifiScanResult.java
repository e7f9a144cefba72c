/*
 * Holds one access point's SSID, BSSID and frequency; toString joins them with slashes, as in
 * home/aa:bb:cc:dd:ee:ff/2412.
 */
package com.solvirio.dingdong.wifi;

/** An access point the phone sees. */
public class WifiScanResult {
    public String ssid;
    public String bssid;
    public int frequency;

    public WifiScanResult(String ssid, String bssid, int frequency) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        return ssid + "/" + bssid + "/" + frequency;
    }
}
