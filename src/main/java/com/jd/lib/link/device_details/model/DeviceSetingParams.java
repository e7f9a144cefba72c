/*
 * Carries one device's identity and settings strings through a Parcel, plus a from value. The
 * Parcel constructor reads in exactly the order writeToParcel writes: type, the six strings, then
 * from. Adding, removing or moving a field on one side without the other shifts every later value,
 * for example putting the name into pro_uuid.
 */
package com.jd.lib.link.device_details.model;

import android.os.Parcel;
import android.os.Parcelable;

/** What the settings screen needs of a device, and the screen the detail was opened from. */
public class DeviceSetingParams implements Parcelable {

    private final int type;
    private final String id;
    private final String pro_uuid;
    private final String device_name;
    private final String product_image;
    private final String secret_key;
    private final String config_type;
    /**
     * from is the only field the public constructor does not set. It stays 0 until setFrom is
     * called, and it is the only value that can change after construction.
     */
    private int from;

    public DeviceSetingParams(int type, String id, String pro_uuid, String device_name, String product_image,
                              String secret_key, String config_type) {
        this.type = type;
        this.id = id;
        this.pro_uuid = pro_uuid;
        this.device_name = device_name;
        this.product_image = product_image;
        this.secret_key = secret_key;
        this.config_type = config_type;
    }

    protected DeviceSetingParams(Parcel in) {
        // Java evaluates arguments left to right, so the six reads fill id, pro_uuid, device_name,
        // product_image, secret_key and config_type in the order they were written. from is read
        // last, after the delegated constructor returns.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        from = in.readInt();
    }

    /**
     * Android's Parcel reading looks this field up by name to rebuild instances, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<DeviceSetingParams> CREATOR = new Creator<DeviceSetingParams>() {
        @Override
        public DeviceSetingParams createFromParcel(Parcel in) {
            return new DeviceSetingParams(in);
        }

        @Override
        public DeviceSetingParams[] newArray(int size) {
            return new DeviceSetingParams[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(pro_uuid);
        dest.writeString(device_name);
        dest.writeString(product_image);
        dest.writeString(secret_key);
        dest.writeString(config_type);
        // Written last so that it matches the final read in the Parcel constructor.
        dest.writeInt(from);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getPro_uuid() {
        return pro_uuid;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getProduct_image() {
        return product_image;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public String getConfig_type() {
        return config_type;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
