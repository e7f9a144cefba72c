/*
 * Reacts to Wi-Fi being switched on by starting a scan on the api's mWifiScan, if it is set.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.wifi.WifiEnabler;

class WifiEnablerCallback implements WifiEnabler.WifiEnablerListener {
    final DingDongApi api;

    WifiEnablerCallback(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void onWifiEnabled() {
        if (this.api.mWifiScan != null) {
            this.api.mWifiScan.startScan();
        }
    }

    /**
     * Disabling Wi-Fi and a failed enable are both ignored.
     */
    @Override
    public void onWifiDisabled() {
    }

    @Override
    public void onWifiEnableFailed() {
    }
}
