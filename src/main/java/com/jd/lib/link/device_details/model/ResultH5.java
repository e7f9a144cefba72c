/*
 * Parcelable holder for a page's url and version strings. The only constructor reads them from a
 * Parcel, so instances come only from unparcelling. writeToParcel writes them back in the same
 * order, url then version.
 */
package com.jd.lib.link.device_details.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The device's H5 control page: its URL and version. */
public class ResultH5 implements Parcelable {

    private String url;
    private String version;

    protected ResultH5(Parcel in) {
        // url is read before version, the order writeToParcel uses. Swapping either side silently
        // swaps the two values.
        url = in.readString();
        version = in.readString();
    }

    public static final Creator<ResultH5> CREATOR = new Creator<ResultH5>() {
        @Override
        public ResultH5 createFromParcel(Parcel in) {
            return new ResultH5(in);
        }

        @Override
        public ResultH5[] newArray(int size) {
            return new ResultH5[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
