/*
 * Holds a device's sharing state as two strings, isShared and shared_count, and passes them
 * through a Parcel or Java serialization. The write and read sides use the same two-step order.
 */
package com.jd.lib.link.device_details.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ResultShareInfo implements Parcelable, Serializable {

    /**
     * Both values are kept as strings, so a count such as "3" has to be parsed before any
     * arithmetic.
     */
    private String isShared;
    private String shared_count;

    public String getIsShared() {
        return isShared;
    }

    public void setIsShared(String isShared) {
        this.isShared = isShared;
    }

    public String getShared_count() {
        return shared_count;
    }

    public void setShared_count(String shared_count) {
        this.shared_count = shared_count;
    }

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
        // isShared is written first and shared_count second; a null string round-trips as null.
        dest.writeString(this.isShared);
        dest.writeString(this.shared_count);
    }

    public ResultShareInfo() {
    }

    /**
     * 注意此处的读值顺序应当是和writeToParcel()方法中一致的
     * @param in 序列化结构
     */
    protected ResultShareInfo(Parcel in) {
        this.isShared = in.readString();
        this.shared_count = in.readString();
    }

    /**
     * 实例化静态内部对象CREATOR实现接口Parcelable.Creator
     */
    public static final Parcelable.Creator<ResultShareInfo> CREATOR = new Parcelable.Creator<ResultShareInfo>() {
        /**
         * 将序列化对象转换为当前对象,即从in序列化对象中创建原始对象
         * @param source 序列化对象
         */
        @Override
        public ResultShareInfo createFromParcel(Parcel source) {
            return new ResultShareInfo(source);
        }

        /**
         * 创建指定长度的原始对象数组
         * @param size 数组长度
         */
        @Override
        public ResultShareInfo[] newArray(int size) {
            return new ResultShareInfo[size];
        }
    };
}
