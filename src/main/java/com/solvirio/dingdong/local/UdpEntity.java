package com.solvirio.dingdong.local;

/** A speaker found on the LAN: where its direct link listens, its sn and its router's BSSID. */
public class UdpEntity {
    public String ip;
    public int port;
    public String sn;
    public String bssid;

    public UdpEntity(String ip, int port, String sn, String bssid) {
        this.ip = ip;
        this.port = port;
        this.sn = sn;
        this.bssid = bssid;
    }

    @Override
    public String toString() {
        return "UdpEntity{" + sn + " " + ip + ":" + port + " " + bssid + "}";
    }
}
