package com.solvirio.dingdong.local;

/** A speaker's announcement on the LAN that it was bound: its sn, id, user and router BSSID. */
public class LocalBindMessage {
    public String sn;
    public String vboxid;
    public String userId;
    public String bssid;

    @Override
    public String toString() {
        return "LocalBindMessage{" + sn + " " + vboxid + " " + userId + " " + bssid + "}";
    }
}
