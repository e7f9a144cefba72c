/*
 * Holds one device's values (an int lancon, mac, opt, feed id, access key, local key, product uuid
 * and three string lists server, tcpaes and joylink_server) behind plain getters and setters. It
 * implements only Serializable, not Parcelable. To move between Android components it therefore
 * goes through Java serialization, which needs any list set here to be serializable at run time.
 */
package com.jd.smart.jdlink.config.model;

import java.io.Serializable;
import java.util.List;

public class Device implements Serializable {
    /**
     * Defaults to 0 until setLancon is called; every other field defaults to null.
     */
    private int lancon;
    private String mac;
    private String opt;
    private String feedid;
    private String accesskey;
    private String localkey;
    private String productuuid;
    private List<String> server;
    private List<String> tcpaes;
    private List<String> joylink_server;

    public int getLancon() {
        return lancon;
    }

    public void setLancon(int lancon) {
        this.lancon = lancon;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getFeedid() {
        return feedid;
    }

    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    public String getLocalkey() {
        return localkey;
    }

    public void setLocalkey(String localkey) {
        this.localkey = localkey;
    }

    public String getProductuuid() {
        return productuuid;
    }

    public void setProductuuid(String productuuid) {
        this.productuuid = productuuid;
    }

    /**
     * List getters return the stored reference, not a copy, so edits made by the caller change
     * this object.
     */
    public List<String> getServer() {
        return server;
    }

    public void setServer(List<String> server) {
        this.server = server;
    }

    public List<String> getTcpaes() {
        return tcpaes;
    }

    public void setTcpaes(List<String> tcpaes) {
        this.tcpaes = tcpaes;
    }

    public List<String> getJoylink_server() {
        return joylink_server;
    }

    public void setJoylink_server(List<String> joylink_server) {
        this.joylink_server = joylink_server;
    }

    /**
     * Lists print through their own toString, and a null field prints as the word null.
     */
    @Override
    public String toString() {
        return "Device{" +
                "lancon=" + lancon +
                ", mac='" + mac + '\'' +
                ", opt='" + opt + '\'' +
                ", feedid='" + feedid + '\'' +
                ", accesskey='" + accesskey + '\'' +
                ", localkey='" + localkey + '\'' +
                ", productuuid='" + productuuid + '\'' +
                ", server=" + server +
                ", tcpaes=" + tcpaes +
                ", joylink_server=" + joylink_server +
                '}';
    }
}
