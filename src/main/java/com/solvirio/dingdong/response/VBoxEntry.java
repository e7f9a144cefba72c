package com.solvirio.dingdong.response;

/** One speaker of the account, as the list reply gives it. */
public class VBoxEntry {
    public String appId = "";
    public String bizId = "";
    public String clientType = "";
    public String nickname = "";
    public String publishVer = "";
    public String vbox = "";
    public String vboxId = "";
    public String sn = "";
    public String model = "";
    public String status = "";
    public String version = "";
}
