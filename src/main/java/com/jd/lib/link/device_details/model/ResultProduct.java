/*
 * Carries a product's descriptive and configuration values as plain strings, one boolean flag and
 * two ints, with no nested objects. It passes them between Android components as a Parcel and also
 * implements Serializable. writeToParcel emits nineteen values in a fixed sequence, and the Parcel
 * constructor reads them back in that same sequence. CREATOR is the entry point Android uses to
 * rebuild an instance.
 */
package com.jd.lib.link.device_details.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ResultProduct implements Parcelable, Serializable {

    private String p_description;
    private String p_img_url;
    private String pro_type;
    private String product_id;
    private String product_name;
    private String type_desc;
    private String prod_des_url;
    private String type_name;
    private String share_flag;
    private String config_type;
    private String product_uuid;
    private String protocol_version;
    private String template_type;
    private String secret_key;
    /**
     * The flag has no direct boolean slot in this parcel code; it travels as one byte, 1 for true
     * and 0 for false.
     */
    private boolean is_show_resetjoinnet;
    private String cid;
    /**
     * Together with lancon, this is one of only two int fields; both are written with writeInt
     * after cid.
     */
    private int transtype;
    private int lancon;

    private String script_url;

    public boolean is_show_resetjoinnet() {
        return is_show_resetjoinnet;
    }

    public void setIs_show_resetjoinnet(boolean is_show_resetjoinnet) {
        this.is_show_resetjoinnet = is_show_resetjoinnet;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getTemplate_type() {
        return template_type;
    }

    public void setTemplate_type(String template_type) {
        this.template_type = template_type;
    }

    public int getTranstype() {
        return transtype;
    }

    public void setTranstype(int transtype) {
        this.transtype = transtype;
    }

    public int getLancon() {
        return lancon;
    }

    public void setLancon(int lancon) {
        this.lancon = lancon;
    }

    public String getScript_url() {
        return script_url;
    }

    public void setScript_url(String script_url) {
        this.script_url = script_url;
    }

    public String getProd_des_url() {
        return prod_des_url;
    }

    public void setProd_des_url(String prod_des_url) {
        this.prod_des_url = prod_des_url;
    }

    public String getP_description() {
        return p_description;
    }

    public void setP_description(String p_description) {
        this.p_description = p_description;
    }

    public String getP_img_url() {
        return p_img_url;
    }

    public void setP_img_url(String p_img_url) {
        this.p_img_url = p_img_url;
    }

    public String getPro_type() {
        return pro_type;
    }

    public void setPro_type(String pro_type) {
        this.pro_type = pro_type;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getType_desc() {
        return type_desc;
    }

    public void setType_desc(String type_desc) {
        this.type_desc = type_desc;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getShare_flag() {
        return share_flag;
    }

    public void setShare_flag(String share_flag) {
        this.share_flag = share_flag;
    }

    public String getConfig_type() {
        return config_type;
    }

    public void setConfig_type(String config_type) {
        this.config_type = config_type;
    }

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are contained in this object.
        return 0;
    }

    /**
     * 将当前对象写入序列化结构中，写入顺序必须与从Parcel中读出的顺序一致
     * @param dest 序列化结构
     * @param flags 当前对象被写入时的附加标志。可以是0或PARCELABLE_WRITE_RETURN_VALUE。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence is fourteen strings, the flag byte, cid, transtype, lancon and then
        // script_url. A new field has to be appended at the same position here and in the Parcel
        // constructor.
        dest.writeString(this.p_description);
        dest.writeString(this.p_img_url);
        dest.writeString(this.pro_type);
        dest.writeString(this.product_id);
        dest.writeString(this.product_name);
        dest.writeString(this.type_desc);
        dest.writeString(this.prod_des_url);
        dest.writeString(this.type_name);
        dest.writeString(this.share_flag);
        dest.writeString(this.config_type);
        dest.writeString(this.product_uuid);
        dest.writeString(this.protocol_version);
        dest.writeString(this.template_type);
        dest.writeString(this.secret_key);
        // A boolean is stored as a single byte: true writes 1 and false writes 0.
        dest.writeByte(this.is_show_resetjoinnet ? (byte) 1 : (byte) 0);
        dest.writeString(this.cid);
        dest.writeInt(this.transtype);
        dest.writeInt(this.lancon);
        dest.writeString(this.script_url);
    }

    public ResultProduct() {
    }

    /**
     * 注意此处的读值顺序应当是和writeToParcel()方法中一致的
     * @param in 序列化结构
     */
    protected ResultProduct(Parcel in) {
        // Each readString returns null where writeString was given null, so any string field may
        // be null after unparcelling.
        this.p_description = in.readString();
        this.p_img_url = in.readString();
        this.pro_type = in.readString();
        this.product_id = in.readString();
        this.product_name = in.readString();
        this.type_desc = in.readString();
        this.prod_des_url = in.readString();
        this.type_name = in.readString();
        this.share_flag = in.readString();
        this.config_type = in.readString();
        this.product_uuid = in.readString();
        this.protocol_version = in.readString();
        this.template_type = in.readString();
        this.secret_key = in.readString();
        // Any non-zero byte reads as true, so a written 1 becomes true and a written 0 becomes
        // false.
        this.is_show_resetjoinnet = in.readByte() != 0;
        // cid must stay after the flag read and before the ints, matching the write side, or every
        // following value shifts by one slot.
        this.cid = in.readString();
        this.transtype = in.readInt();
        this.lancon = in.readInt();
        // script_url is read last. Reading it before the two ints would hand their data to
        // readString and misread all three values.
        this.script_url = in.readString();
    }

    /**
     * 实例化静态内部对象CREATOR实现接口Parcelable.Creator
     */
    public static final Parcelable.Creator<ResultProduct> CREATOR = new Parcelable.Creator<ResultProduct>() {
        /**
         * 将序列化对象转换为当前对象,即从in序列化对象中创建原始对象
         * @param source 序列化对象
         */
        @Override
        public ResultProduct createFromParcel(Parcel source) {
            return new ResultProduct(source);
        }

        /**
         * 创建指定长度的原始对象数组
         * @param size 数组长度
         */
        @Override
        public ResultProduct[] newArray(int size) {
            // Returns an array of nulls that Parcel fills when it reads arrays of ResultProduct.
            return new ResultProduct[size];
        }
    };
}
