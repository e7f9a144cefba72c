/*
 * Holds one device-details record and moves it between Android components as a Parcel, or through
 * Java serialization. The record is made of a device, a product, share info, a list of streams, an
 * h5 block, further Result entries in main_device and two ints. writeToParcel and the Parcel
 * constructor walk the fields in one shared sequence and hand each nested object to its own
 * CREATOR or class loader. Results can nest: through main_device here, and through the sub_devices
 * list of ResultDevice, so one parcel may carry a whole tree of records.
 */
package com.jd.lib.link.device_details.model;

import com.jd.lib.link.home.model.Stream;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Result implements Parcelable, Serializable {

    private ResultDevice device;
    private ResultProduct product;
    private ResultShareInfo shared_info;
    private List<Stream> streams;

    private ResultH5 h5;
    /**
     * Entries are written with writeTypedList and rebuilt through Result.CREATOR, so each one
     * passes through this class's own parcel code again.
     */
    private List<Result> main_device;
    private int newdesc;

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNewdesc(int newdesc) {
        this.newdesc = newdesc;
    }

    public int getNewdesc() {
        return newdesc;
    }

    public List<Result> getMain_device() {
        return main_device;
    }

    public void setMain_device(List<Result> main_device) {
        this.main_device = main_device;
    }

    public ResultH5 getH5() {
        return h5;
    }

    public void setH5(ResultH5 h5) {
        this.h5 = h5;
    }

    public ResultDevice getDevice() {
        return device;
    }

    public void setDevice(ResultDevice device) {
        this.device = device;
    }

    public ResultProduct getProduct() {
        return product;
    }

    public void setProduct(ResultProduct product) {
        this.product = product;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    public ResultShareInfo getShared_info() {
        return shared_info;
    }

    public void setShared_info(ResultShareInfo shared_info) {
        this.shared_info = shared_info;
    }

    @Override
    public String toString() {
        // The concatenation calls toString on each nested object and list, so every Result inside
        // main_device is printed in full as well.
        return "Result{" +
                "device=" + device +
                ", product=" + product +
                ", shared_info=" + shared_info +
                ", streams=" + streams +
                ", h5=" + h5 +
                ", main_device=" + main_device +
                ", newdesc=" + newdesc +
                ", type=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 tells Android that no special content such as a file descriptor is carried by this
        // object.
        return 0;
    }

    /**
     * 将当前对象写入序列化结构中，写入顺序必须与从Parcel中读出的顺序一致
     * @param dest 序列化结构
     * @param flags 当前对象被写入时的附加标志。可以是0或PARCELABLE_WRITE_RETURN_VALUE。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(this.product, flags);
        dest.writeParcelable(this.shared_info, flags);
        // For a null list, writeList writes a count of -1 and readList then adds nothing, so a
        // null streams list comes back as an empty list, not null.
        dest.writeList(this.streams);
        dest.writeParcelable(this.h5, flags);
        // A null list is written as -1 and createTypedArrayList returns null for it, so null stays
        // null and an empty list stays empty.
        dest.writeTypedList(this.main_device);
        dest.writeInt(this.newdesc);
        dest.writeInt(this.type);
    }

    public Result() {
    }

    /**
     * 注意此处的读值顺序应当是和writeToParcel()方法中一致的
     * @param in 序列化结构
     */
    protected Result(Parcel in) {
        // readParcelable returns null when writeParcelable was given null, so each nested object
        // may be absent and still round-trip.
        this.device = in.readParcelable(ResultDevice.class.getClassLoader());
        this.product = in.readParcelable(ResultProduct.class.getClassLoader());
        this.shared_info = in.readParcelable(ResultShareInfo.class.getClassLoader());
        //当前方法需要添加一个实例化List的语句，否则会造成空指针异常
        this.streams = new ArrayList<>();
        // Stream's class loader is passed so that readList can resolve the element classes that
        // writeList recorded.
        in.readList(this.streams, Stream.class.getClassLoader());
        this.h5 = in.readParcelable(ResultH5.class.getClassLoader());
        this.main_device = in.createTypedArrayList(Result.CREATOR);
        this.newdesc = in.readInt();
        this.type = in.readInt();
    }

    /**
     * 实例化静态内部对象CREATOR实现接口Parcelable.Creator
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        /**
         * 将序列化对象转换为当前对象,即从in序列化对象中创建原始对象
         * @param source 序列化对象
         */
        @Override
        public Result createFromParcel(Parcel source) {
            return new Result(source);
        }

        /**
         * 创建指定长度的原始对象数组
         * @param size 数组长度
         */
        @Override
        public Result[] newArray(int size) {
            // Returns an array of nulls; Parcel fills the slots when it reads arrays of Result.
            return new Result[size];
        }
    };
}
