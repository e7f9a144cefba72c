/*
 * Runnable that starts Wi-Fi linking through the WifiLinker singleton with the given network name
 * and password and the api's mUserId.
 */
package com.solvirio.dingdong.ai;

import com.smart.wifi.link.WifiLinker;
import com.solvirio.dingdong.util.Logger;

class StartLinkTask implements Runnable {
    final DingDongApi api;
    private final String ssid;
    private final String password;

    StartLinkTask(final DingDongApi api, String ssid, String password) {
        this.api = api;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void run() {
        Logger.debug("zpp", "startLink2 ssid = " + this.ssid + ", userId = " + this.api.mUserId);
        // The ssid is passed twice, as the second and the fourth argument.
        WifiLinker.getInstance().startLink(this.ssid, this.password, this.api.mUserId, this.ssid);
    }
}
