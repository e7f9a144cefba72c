/*
 * Holds one device record as a mutable bean that can travel between Android components through a
 * Parcel or be stored by Java serialization. Identity comes from equals, which compares feed_id
 * first and falls back to audio_uuid. The Parcel constructor and writeToParcel share one fixed
 * field order, so a new field must be added to both at the same position. The power stream and the
 * control and snapshot lists are parcelled as nested Parcelable objects.
 */
package com.jd.lib.link.home.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class DeviceModel implements Parcelable, Serializable {

    /**
     * 设备名称
     */
    private String device_name;
    /**
     * 设备图片
     */
    private String device_image;
    /**
     * 设备类型
     */
    private int type;
    /**
     * feed id
     */
    private String feed_id;
    /**
     * 产品uuid
     */
    private String product_uuid;
    /**
     * 音响uuid
     */
    private String audio_uuid;
    /**
     * 音响型号
     */
    private String audio_model;
    /**
     * 在线状态
     */
    private String online_state;
    /**
     * 是否是新添加设备
     */
    private int is_new_add;


    /**
     * It is set and read only through its accessors and the parcel, where it is written right
     * after snap_shot.
     */
    private String doc_image;
    /**
     * 添加时间
     */
    private String gmt_create;


    public String getGmt_create() {
        return gmt_create;
    }

    public void setGmt_create(String gmt_create) {
        this.gmt_create = gmt_create;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_image() {
        return device_image;
    }

    public void setDevice_image(String device_image) {
        this.device_image = device_image;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public String getAudio_uuid() {
        return audio_uuid;
    }

    public void setAudio_uuid(String audio_uuid) {
        this.audio_uuid = audio_uuid;
    }

    public String getDoc_image() {
        return doc_image;
    }

    public void setDoc_image(String doc_image) {
        this.doc_image = doc_image;
    }

    public String getAudio_model() {
        return audio_model;
    }

    public void setAudio_model(String audio_model) {
        this.audio_model = audio_model;
    }

    public String getOnline_state() {
        return online_state;
    }

    public void setOnline_state(String online_state) {
        this.online_state = online_state;
    }

    /**
     * 可控属性数组
     */
    private List<StreamsDesc> control;
    /**
     * 快照属性数组
     */
    private List<Stream> snap_shot;
    /**
     * 电源属性
     */
    private Stream powerStream;

    public void setControl(List<StreamsDesc> control) {
        this.control = control;
    }

    public void setSnap_shot(List<Stream> snap_shot) {
        this.snap_shot = snap_shot;
    }

    public List<StreamsDesc> getControl() {
        return control;
    }

    public List<Stream> getSnap_shot() {
        return snap_shot;
    }

    public Stream getPowerStream() {
        return powerStream;
    }

    public void setPowerStream(Stream stream) {
        powerStream = stream;
    }

    /**
     * 优先按 feed_id 比较，其次按 audio_uuid 比较
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        boolean equal;
        String otherFeedId = ((DeviceModel) o).getFeed_id();
        String otherUuid = ((DeviceModel) o).getAudio_uuid();
        // feed_id decides only when both sides have a non-empty value. For example, feed ids "f1"
        // and "f1" are equal even if their audio_uuid values differ, while "f1" against an empty
        // feed id falls through to the audio_uuid test.
        if (!TextUtils.isEmpty(feed_id) && !TextUtils.isEmpty(otherFeedId)) {
            equal = feed_id.equals(otherFeedId);
        } else if (!TextUtils.isEmpty(audio_uuid) && !TextUtils.isEmpty(otherUuid)) {
            // This is reached when either feed_id is null or empty, and then both audio_uuid
            // values must be non-empty and identical.
            equal = audio_uuid.equals(otherUuid);
        } else {
            // With no usable pair of ids, the two models count as different.
            equal = false;
        }
        return equal;
    }

    /**
     * equals matches on feed_id or else on audio_uuid, so two equal models may differ in either
     * id; only a hash that no id changes agrees with it.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public DeviceModel() {

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Parcel stores no field
     * names, so a mismatch shifts every later value into the wrong field.
     */
    protected DeviceModel(Parcel in) {
        device_name = in.readString();
        device_image = in.readString();
        type = in.readInt();
        is_new_add = in.readInt();
        feed_id = in.readString();
        product_uuid = in.readString();
        audio_uuid = in.readString();
        audio_model = in.readString();
        online_state = in.readString();
        // Stream's class loader is used to rebuild the nested object, and a null written by
        // writeParcelable comes back as null.
        powerStream = in.readParcelable(Stream.class.getClassLoader());
        // createTypedArrayList returns null when writeTypedList was given a null list, so control
        // and snap_shot stay null rather than empty after a round trip.
        control = in.createTypedArrayList(StreamsDesc.CREATOR);
        snap_shot = in.createTypedArrayList(Stream.CREATOR);
        // These two come after the lists and must stay last on both the read and the write side.
        doc_image = in.readString();
        gmt_create = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device_name);
        dest.writeString(device_image);
        dest.writeInt(type);
        dest.writeInt(is_new_add);
        dest.writeString(feed_id);
        dest.writeString(product_uuid);
        dest.writeString(audio_uuid);
        dest.writeString(audio_model);
        dest.writeString(online_state);
        // flags are passed on so that the nested Stream is written under the same rules as this
        // object.
        dest.writeParcelable(powerStream, flags);
        dest.writeTypedList(control);
        dest.writeTypedList(snap_shot);
        dest.writeString(doc_image);
        dest.writeString(gmt_create);
    }

    /**
     * The Parcelable contract requires this field, and Android looks up this static CREATOR by
     * name to rebuild instances from a Parcel.
     */
    public static final Creator<DeviceModel> CREATOR = new Creator<DeviceModel>() {
        @Override
        public DeviceModel createFromParcel(Parcel in) {
            return new DeviceModel(in);
        }

        @Override
        public DeviceModel[] newArray(int size) {
            return new DeviceModel[size];
        }
    };

    public int getIs_new_add() {
        return is_new_add;
    }

    public void setIs_new_add(int is_new_add) {
        this.is_new_add = is_new_add;
    }

}
