/*
 * Parcelable and Serializable holder for one stream's id, name and value, built here only from a
 * Parcel. The Parcel constructor and writeToParcel handle the same three strings in the same
 * order, id, name, value.
 */
package com.jd.lib.link.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** One attribute of a device that can be controlled: its stream id, name and value. */
public class StreamsDesc implements Parcelable, Serializable {

    private String stream_id;
    private String stream_name;
    private String value;

    protected StreamsDesc(Parcel in) {
        // The read order must match writeToParcel; reordering either side puts the name into the
        // id and so on.
        stream_id = in.readString();
        stream_name = in.readString();
        value = in.readString();
    }

    public static final Creator<StreamsDesc> CREATOR = new Creator<StreamsDesc>() {
        @Override
        public StreamsDesc createFromParcel(Parcel in) {
            return new StreamsDesc(in);
        }

        @Override
        public StreamsDesc[] newArray(int size) {
            return new StreamsDesc[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stream_id);
        dest.writeString(stream_name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
