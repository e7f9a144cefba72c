package com.solvirio.dingdong.response;

/** The command server's address, its key (DES, Base64) and the server's time. */
public class CloudInfoResponse {
    public String ip = "";
    public String key = "";
    public String port = "";
    public String timestamp = "";
}
