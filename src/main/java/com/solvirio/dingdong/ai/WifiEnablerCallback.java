package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.wifi.WifiEnabler;

/**
 * Starts a scan once Wi-Fi comes on, if a scanner exists. Disable and failure events do nothing.
 */
class WifiEnablerCallback implements WifiEnabler.WifiEnablerListener {
    final DingDongApi outer;

    WifiEnablerCallback(final DingDongApi outer) {
        this.outer = outer;
    }

    @Override
    public void onWifiEnabled() {
        if (this.outer.mWifiScan != null) {
            this.outer.mWifiScan.startScan();
        }
    }

    @Override
    public void onWifiDisabled() {
    }

    @Override
    public void onWifiEnableFailed() {
    }
}
