package com.solvirio.dingdong.ai;

import com.smart.wifi.link.WifiLinker;
import com.solvirio.dingdong.util.Logger;

class StartLinkTask implements Runnable {
    final DingDongApi outer;
    private final String ssid;
    private final String password;

    StartLinkTask(final DingDongApi outer, String ssid, String password) {
        this.outer = outer;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public void run() {
        Logger.debug("zpp", "startLink2 ssid = " + this.ssid + ", userId = " + this.outer.mUserId);
        // The SSID is passed both as the network name and as the last argument, and mUserId is
        // read when the task runs.
        WifiLinker.getInstance().startLink(this.ssid, this.password, this.outer.mUserId, this.ssid);
    }
}
