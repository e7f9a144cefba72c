/*
 * Turns Wi-Fi scan outcomes into the api's notifyWifiList call.
 */
package com.solvirio.dingdong.ai;

import android.net.wifi.ScanResult;

import com.solvirio.dingdong.wifi.WifiScanResult;
import com.solvirio.dingdong.wifi.WifiScanner;

import java.util.ArrayList;
import java.util.List;

class WifiScanCallback implements WifiScanner.WifiScanListener {
    final DingDongApi api;

    WifiScanCallback(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void onScanTimeout() {
        // A timeout gives null, the same as a scan error.
        this.api.notifyWifiList(null);
    }

    @Override
    public void onScanResult(List<ScanResult> wifiList) {
        // Each ScanResult becomes a WifiScanResult holding only its SSID, BSSID and frequency, in
        // the order given; an empty scan gives an empty list, not null.
        List<WifiScanResult> scanResults = new ArrayList<WifiScanResult>();
        for (ScanResult result : wifiList) {
            scanResults.add(new WifiScanResult(result.SSID, result.BSSID, result.frequency));
        }
        this.api.notifyWifiList(scanResults);
    }

    @Override
    public void onScanError() {
        this.api.notifyWifiList(null);
    }
}
