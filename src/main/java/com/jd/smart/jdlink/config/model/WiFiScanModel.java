/*
 * Describes one entry of the device list that WiFiScanner polls: identifiers such as mac, feed id
 * and product uuid, bind state, and the raw JSON the entry was parsed from. WiFiScanner builds a
 * list of these with Gson from the device array in each poll reply. It then stores each element's
 * own JSON in originalString before handing the list to its listener. Instances can cross Android
 * components as a Parcel or through Java serialization, and equality rests on the mac alone.
 */
package com.jd.smart.jdlink.config.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

public class WiFiScanModel implements Parcelable, Serializable {
    private int lancon;
    private String mac;
    private String type;
    private String name;
    private String feedid;
    private String accesskey;
    private boolean isAdded;
    private String device_type;
    private String ip;
    private String productuuid;
    /**
     * WiFiScanner fills this from the element at the same index of the reply's JSON array, so it
     * keeps every key of that element, including keys Gson had no field for.
     */
    private String originalString;//扫描后返回的原始json
    private int trantype;
    private String devkey;
    /**
     * May be null; writeStringArray and createStringArray carry a null array through the Parcel as
     * null.
     */
    private String[] bind_users;
    private int bind_status;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getProductuuid() {
        return productuuid;
    }

    public void setProductuuid(String productuuid) {
        this.productuuid = productuuid;
    }

    public String getOriginalString() {
        return originalString;
    }

    public void setOriginalString(String originalString) {
        this.originalString = originalString;
    }

    public int getLancon() {
        return lancon;
    }

    public void setLancon(int lancon) {
        this.lancon = lancon;
    }

    public int getTrantype() {
        return trantype;
    }

    public void setTrantype(int trantype) {
        this.trantype = trantype;
    }

    public String getDevkey() {
        return devkey;
    }

    public void setDevkey(String devkey) {
        this.devkey = devkey;
    }

    public String[] getBind_users() {
        return bind_users;
    }

    public void setBind_users(String[] bind_users) {
        this.bind_users = bind_users;
    }

    public int getBind_status() {
        return bind_status;
    }

    public void setBind_status(int bind_status) {
        this.bind_status = bind_status;
    }

    //叮咚配网相关
    public boolean isDingDong;
    /**
     * Public like isDingDong above, with no accessors; both are written to the Parcel after
     * bind_status and read back at that same position.
     */
    public String bind_error_msg;

    /**
     * Labels itself ScanDeviceModel and prints bind_users element by element through
     * Arrays.toString.
     */
    @Override
    public String toString() {
        return "ScanDeviceModel{" +
                "mac='" + mac + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", feedid='" + feedid + '\'' +
                ", accesskey='" + accesskey + '\'' +
                ", isAdded=" + isAdded +
                ", device_type='" + device_type + '\'' +
                ", ip='" + ip + '\'' +
                ", productuuid='" + productuuid + '\'' +
                ", originalString='" + originalString + '\'' +
                ", lancon=" + lancon +
                ", trantype=" + trantype +
                ", devkey='" + devkey + '\'' +
                ", bind_users=" + Arrays.toString(bind_users) +
                ", bind_status=" + bind_status +
                '}';
    }

    /**
     * Two models are equal when their mac strings are equal, whatever their other fields hold; any
     * other object falls back to Object identity. For example, two scan entries with the same mac
     * but different ip compare equal, so lookups such as contains or indexOf on a list match by
     * mac.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof WiFiScanModel){
            WiFiScanModel model = (WiFiScanModel) obj;
            return this.mac.equals(model.mac);
        }
        return super.equals(obj);
    }


    // ----------- 实现Parcelable

    public WiFiScanModel() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order here, not declaration order, is the wire format: lancon is declared first but
     * written after originalString, and the Parcel constructor must read in exactly this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.feedid);
        dest.writeString(this.accesskey);
        // isAdded and isDingDong each go as one byte, 1 or 0, and the reader treats any non-zero
        // byte as true.
        dest.writeByte(this.isAdded ? (byte) 1 : (byte) 0);
        dest.writeString(this.device_type);
        dest.writeString(this.ip);
        dest.writeString(this.productuuid);
        dest.writeString(this.originalString);
        dest.writeInt(this.lancon);
        dest.writeInt(this.trantype);
        dest.writeString(this.devkey);
        dest.writeStringArray(this.bind_users);
        dest.writeInt(this.bind_status);
        dest.writeByte(this.isDingDong?(byte) 1:(byte) 0);
        dest.writeString(this.bind_error_msg);
    }

    /**
     * Mirrors writeToParcel; a new field must be added at the same position in both, or every
     * later read shifts.
     */
    protected WiFiScanModel(Parcel in) {
        this.mac = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.feedid = in.readString();
        this.accesskey = in.readString();
        this.isAdded = in.readByte() != 0;
        this.device_type = in.readString();
        this.ip = in.readString();
        this.productuuid = in.readString();
        this.originalString = in.readString();
        this.lancon = in.readInt();
        this.trantype = in.readInt();
        this.devkey = in.readString();
        this.bind_users = in.createStringArray();
        this.bind_status = in.readInt();
        this.isDingDong =  in.readByte() != 0;
        this.bind_error_msg = in.readString();
    }

    /**
     * Creator Android uses to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<WiFiScanModel> CREATOR = new Parcelable.Creator<WiFiScanModel>() {
        @Override
        public WiFiScanModel createFromParcel(Parcel source) {
            return new WiFiScanModel(source);
        }

        @Override
        public WiFiScanModel[] newArray(int size) {
            return new WiFiScanModel[size];
        }
    };
}
