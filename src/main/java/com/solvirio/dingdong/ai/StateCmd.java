package com.solvirio.dingdong.ai;

/** The speaker states the cloud reports, and the names the app gets for them. */
public final class StateCmd {
    public static final String VBOX_ONLINE = "online";
    public static final String VBOX_OFFLINE = "offline";
    public static final String SERVER_VBOX_ONLINE = "server_online";
    public static final String SERVER_VBOX_OFFLINE = "server_offline";
}
