/*
 * Stand-in for the host app's statistics helper (the host app is not available here): the
 * device's id, which the host keeps; here the Android id of this device.
 */
package com.jingdong.common.utils;

import android.provider.Settings;

import com.jd.lib.link.LinkApplication;

public class StatisticsReportUtil {

    public static String readDeviceUUID() {
        String id = Settings.Secure.getString(LinkApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
