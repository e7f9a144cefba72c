/*
 * Carries one product between screens as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them (three strings, two ints, two strings), and CREATOR
 * is what getParcelableExtra uses to rebuild the object.
 */
package com.jd.lib.link.bind.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product the user can add: its uuid, name and image, how it is configured (type 1 Wi-Fi
 * device, 2 speaker, 3 no network; config_type "ble" for Bluetooth provisioning) and num, how many
 * of it are new to the user.
 */
public class ProductModel implements Parcelable {

    private String product_uuid;
    private String product_name;
    private String img_url;
    private int type;
    private int num;
    private String config_type;
    private String secret_key;

    public ProductModel() {
    }

    /**
     * The read order must match writeToParcel field for field; a field added to one and not the
     * other shifts every value read after it.
     */
    protected ProductModel(Parcel in) {
        product_uuid = in.readString();
        product_name = in.readString();
        img_url = in.readString();
        type = in.readInt();
        num = in.readInt();
        config_type = in.readString();
        secret_key = in.readString();
    }

    /**
     * Android looks up this field by the name CREATOR when it unparcels the object, so it must
     * stay public static.
     */
    public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel in) {
            return new ProductModel(in);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(product_uuid);
        dest.writeString(product_name);
        dest.writeString(img_url);
        dest.writeInt(type);
        dest.writeInt(num);
        dest.writeString(config_type);
        dest.writeString(secret_key);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flag bits are 0.
        return 0;
    }

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getImg_url() {
        return img_url;
    }

    public int getType() {
        return type;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getConfig_type() {
        return config_type;
    }

    public String getSecret_key() {
        return secret_key;
    }
}
