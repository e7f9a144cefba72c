/*
 * Bundles the values a configuration needs (product uuid, Wi-Fi ssid and password, mac, feed id,
 * device id, display data, keys and flags) in public fields and passes them across Android
 * components as a Parcel. Callers set fields directly; there are no getters and no checks, so any
 * field may be null or zero. WiFiScanner hands this object to its driver and reads product_uuid
 * from it on each poll.
 */
package com.jd.smart.jdlink.config.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigParams implements Parcelable {
    public String product_uuid;
    public String wifi_ssid;
    public String wifi_password;
    public String mac_id;
    public String feedid;
    public String pass_action;
    public String deviceId;

    /**
     * Booleans travel through the Parcel as one byte each, 1 for true and 0 for false.
     */
    public boolean isRetry;
    public boolean canConfig;

    public String device_name;
    public int type;
    public String iconUrl;
    public String configType;
    public String secret_key;

    public int bindType;

    public static final String ACTION_RESET = "reset_wifi";

    @Override
    public String toString() {
        return "ConfigParams{" +
                "product_uuid='" + product_uuid + '\'' +
                ", wifi_ssid='" + wifi_ssid + '\'' +
                ", wifi_password='" + wifi_password + '\'' +
                ", mac_id='" + mac_id + '\'' +
                ", feedid='" + feedid + '\'' +
                ", pass_action='" + pass_action + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", isRetry=" + isRetry +
                ", canConfig=" + canConfig +
                ", device_name='" + device_name + '\'' +
                ", type=" + type +
                ", iconUrl='" + iconUrl + '\'' +
                ", configType='" + configType + '\'' +
                ", secret_key='" + secret_key + '\'' +
                '}';
    }

    /**
     * Empty constructor for callers that fill the public fields one by one.
     */
    public ConfigParams() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the wire format and must match the Parcel constructor line for line; for
     * example, bindType is written last and read last. Moving one write shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.product_uuid);
        dest.writeString(this.wifi_ssid);
        dest.writeString(this.wifi_password);
        dest.writeString(this.mac_id);
        dest.writeString(this.feedid);
        dest.writeString(this.pass_action);
        dest.writeString(this.deviceId);
        dest.writeByte(this.isRetry ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canConfig ? (byte) 1 : (byte) 0);
        dest.writeString(this.device_name);
        dest.writeInt(this.type);
        dest.writeString(this.iconUrl);
        dest.writeString(this.configType);
        dest.writeString(this.secret_key);
        dest.writeInt(this.bindType);

    }

    protected ConfigParams(Parcel in) {
        this.product_uuid = in.readString();
        this.wifi_ssid = in.readString();
        this.wifi_password = in.readString();
        this.mac_id = in.readString();
        this.feedid = in.readString();
        this.pass_action = in.readString();
        this.deviceId = in.readString();
        // Any non-zero byte reads back as true, which matches the 1 or 0 written by writeToParcel.
        this.isRetry = in.readByte() != 0;
        this.canConfig = in.readByte() != 0;
        this.device_name = in.readString();
        this.type = in.readInt();
        this.iconUrl = in.readString();
        this.configType = in.readString();
        this.secret_key = in.readString();
        this.bindType = in.readInt();
    }

    /**
     * Creator Android uses to rebuild ConfigParams objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ConfigParams> CREATOR = new Parcelable.Creator<ConfigParams>() {
        @Override
        public ConfigParams createFromParcel(Parcel source) {
            return new ConfigParams(source);
        }

        @Override
        public ConfigParams[] newArray(int size) {
            return new ConfigParams[size];
        }
    };
}
