/*
 * Holds a feed id, access key and server time plus three string lists (server_ip, aes_server_ip,
 * joylink_server), and carries them between Android components either as a Parcel or through Java
 * serialization. writeToParcel and the Parcel constructor must stay in step: both handle the three
 * strings first and then the three lists in the same order, because a Parcel stores no field
 * names.
 */
package com.jd.smart.jdlink.config.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class ActiveResult implements Parcelable, Serializable {
    private String feed_id;
    private String access_key;
    private String server_time;
    private List<String> server_ip;
    private List<String> aes_server_ip;
    private List<String> joylink_server;

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getAccess_key() {
        return access_key;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public String getServer_time() {
        return server_time;
    }

    public void setServer_time(String server_time) {
        this.server_time = server_time;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * object.
     */
    public List<String> getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(List<String> server_ip) {
        this.server_ip = server_ip;
    }

    public List<String> getAes_server_ip() {
        return aes_server_ip;
    }

    public void setAes_server_ip(List<String> aes_server_ip) {
        this.aes_server_ip = aes_server_ip;
    }

    public List<String> getJoylink_server() {
        return joylink_server;
    }

    public void setJoylink_server(List<String> joylink_server) {
        this.joylink_server = joylink_server;
    }

    @Override
    public String toString() {
        return "ActiveResult{" +
                "feed_id='" + feed_id + '\'' +
                ", access_key='" + access_key + '\'' +
                ", server_time='" + server_time + '\'' +
                ", server_ip=" + server_ip +
                ", aes_server_ip=" + aes_server_ip +
                ", joylink_server=" + joylink_server +
                '}';
    }

    // ----------- 实现Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order here is the wire format; a new field must be written at the same position the
     * Parcel constructor reads it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.feed_id);
        dest.writeString(this.access_key);
        dest.writeString(this.server_time);
        // writeStringList records a null list as null and createStringArrayList gives it back as
        // null, so an unset list stays unset after the round trip.
        dest.writeStringList(this.server_ip);
        dest.writeStringList(this.aes_server_ip);
        dest.writeStringList(this.joylink_server);
    }

    /**
     * Public no-argument constructor leaves every field null, for code that fills the object
     * through its setters.
     */
    public ActiveResult() {
    }

    protected ActiveResult(Parcel dest) {
        this.feed_id = dest.readString();
        this.access_key = dest.readString();
        this.server_time = dest.readString();
        // createStringArrayList builds a new ArrayList, so the rebuilt lists are separate objects
        // from the ones that were written.
        this.server_ip = dest.createStringArrayList();
        this.aes_server_ip = dest.createStringArrayList();
        this.joylink_server = dest.createStringArrayList();
    }

    /**
     * Creator that Android looks up by the name CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ActiveResult> CREATOR = new Parcelable.Creator<ActiveResult>() {
        @Override
        public ActiveResult createFromParcel(Parcel source) {
            return new ActiveResult(source);
        }

        @Override
        public ActiveResult[] newArray(int size) {
            return new ActiveResult[size];
        }
    };
}
