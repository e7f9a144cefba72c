/*
 * Holds one stream entry, an id string plus a string value, and moves it through a Parcel or Java
 * serialization. writeToParcel and the Parcel constructor both handle stream_id before value and
 * must keep that order.
 */
package com.jd.lib.link.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Stream implements Parcelable, Serializable {

    protected Stream(Parcel in) {
        stream_id = in.readString();
        value = in.readString();
    }

    /**
     * DeviceModel uses this to rebuild Stream lists and its power stream.
     */
    public static final Creator<Stream> CREATOR = new Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel in) {
            return new Stream(in);
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };

    public String getStream_id() {
        return stream_id;
    }

    public String getValue() {
        return value;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * id
     */
    private String stream_id;
    /**
     * 属性值
     */
    private String value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stream_id);
        dest.writeString(value);
    }

    /**
     * The no-argument constructor leaves both fields null until they are set.
     */
    public Stream() {
    }


}
