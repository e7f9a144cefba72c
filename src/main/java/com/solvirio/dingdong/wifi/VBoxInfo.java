/*
 * A plain data holder for one speaker. Every field is public, mutable and stored exactly as passed
 * to the constructor, status included.
 */
package com.solvirio.dingdong.wifi;

/** One speaker of the account. */
public class VBoxInfo {
    public String vboxid;
    public String sn;
    public String nickname;
    public String model;
    public String status;
    public String version;

    public VBoxInfo(String vboxid, String sn, String nickname, String model, String status, String version) {
        this.vboxid = vboxid;
        this.sn = sn;
        this.nickname = nickname;
        this.model = model;
        this.status = status;
        this.version = version;
    }
}
