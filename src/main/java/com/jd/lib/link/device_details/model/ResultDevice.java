/*
 * Carries a device's identifiers, name, status, counters and a list of sub-devices, which are full
 * Result records, so Result and ResultDevice can nest inside each other to any depth. It is
 * parcelled positionally: six strings, two ints, the sub-device list, then timed_task_count. The
 * Parcel constructor reads them back in exactly that sequence, and CREATOR is the entry point
 * Android uses to rebuild an instance. It also implements Serializable for Java serialization.
 */
package com.jd.lib.link.device_details.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class ResultDevice implements Parcelable, Serializable {

    private String access_key;
    private String active_time;
    private String device_id;
    private String device_name;
    private String feed_id;
    private String status;
    private int main_sub_type;
    private int sub_display_in_list;

    /**
     * Each entry is parcelled through Result.CREATOR and may carry its own ResultDevice with
     * further sub_devices.
     */
    private List<Result> sub_devices;
    private int timed_task_count;

    public int getTimed_task_count() {
        return timed_task_count;
    }

    public void setTimed_task_count(int timed_task_count) {
        this.timed_task_count = timed_task_count;
    }

    public List<Result> getSub_devices() {
        return sub_devices;
    }

    public void setSub_devices(List<Result> sub_devices) {
        this.sub_devices = sub_devices;
    }

    public int getSub_display_in_list() {
        return sub_display_in_list;
    }

    public void setSub_display_in_list(int sub_display_in_list) {
        this.sub_display_in_list = sub_display_in_list;
    }

    public int getMain_sub_type() {
        return main_sub_type;
    }

    public void setMain_sub_type(int main_sub_type) {
        this.main_sub_type = main_sub_type;
    }

    public String getAccess_key() {
        return access_key;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public String getActive_time() {
        return active_time;
    }

    public void setActive_time(String active_time) {
        this.active_time = active_time;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * 0 means no file descriptors or other special content are declared for this object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 将当前对象写入序列化结构中，写入顺序必须与从Parcel中读出的顺序一致
     * @param dest 序列化结构
     * @param flags 当前对象被写入时的附加标志。可以是0或PARCELABLE_WRITE_RETURN_VALUE。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns null for it, so any of these six strings
        // may be null after a round trip.
        dest.writeString(this.access_key);
        dest.writeString(this.active_time);
        dest.writeString(this.device_id);
        dest.writeString(this.device_name);
        dest.writeString(this.feed_id);
        dest.writeString(this.status);
        dest.writeInt(this.main_sub_type);
        dest.writeInt(this.sub_display_in_list);
        // A null list goes out as a count of -1 and comes back null from createTypedArrayList; an
        // empty list comes back empty.
        dest.writeTypedList(this.sub_devices);
        dest.writeInt(this.timed_task_count);
    }

    public ResultDevice() {
    }

    /**
     * 注意此处的读值顺序应当是和writeToParcel()方法中一致的
     * @param in 序列化结构
     */
    protected ResultDevice(Parcel in) {
        this.access_key = in.readString();
        this.active_time = in.readString();
        this.device_id = in.readString();
        this.device_name = in.readString();
        this.feed_id = in.readString();
        this.status = in.readString();
        // Reads are positional with no field names. Swapping these two int reads would silently
        // exchange main_sub_type and sub_display_in_list, and reading a string where an int was
        // written would shift every later value.
        this.main_sub_type = in.readInt();
        this.sub_display_in_list = in.readInt();
        // The whole nested list, including each Result's own device and sub-lists, is consumed
        // here before the last int can be read.
        this.sub_devices = in.createTypedArrayList(Result.CREATOR);
        // This is read last because writeToParcel writes it after the typed list.
        this.timed_task_count = in.readInt();
    }

    /**
     * 实例化静态内部对象CREATOR实现接口Parcelable.Creator
     */
    public static final Parcelable.Creator<ResultDevice> CREATOR = new Parcelable.Creator<ResultDevice>() {
        /**
         * 将序列化对象转换为当前对象,即从in序列化对象中创建原始对象
         * @param source 序列化对象
         */
        @Override
        public ResultDevice createFromParcel(Parcel source) {
            return new ResultDevice(source);
        }

        /**
         * 创建指定长度的原始对象数组
         * @param size 数组长度
         */
        @Override
        public ResultDevice[] newArray(int size) {
            // Returns an array of nulls of the requested size for Parcel to fill.
            return new ResultDevice[size];
        }
    };
}
