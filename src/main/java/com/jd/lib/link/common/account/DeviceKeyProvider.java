package com.jd.lib.link.common.account;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.utils.PreferenceUtils;

/**
 * The signed-in user, as the host app keeps it in SharedPreferences "pref_user". Cache files are
 * named from the user's pin.
 */
public class DeviceKeyProvider {

    private static final String PREF_USER = "pref_user";

    private static String get(String key) {
        return PreferenceUtils.getString(LinkApplication.getAppContext(), PREF_USER, key, "");
    }

    public static String getPin() {
        return get("pin");
    }

    public static String getTgt() {
        return get("tgt");
    }

    public static String getSysId() {
        return get("sys_id");
    }
}
