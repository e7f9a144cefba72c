/*
 * Looks up the app's own PackageInfo on every call, with no caching. Any exception from the lookup
 * becomes null, and then the name getters return "" and getVersionCode returns 0. getAppVersion
 * and getClientVersion both return the version name.
 */
package com.jd.lib.link.utils;

import android.content.pm.PackageInfo;

import com.jd.lib.link.LinkApplication;

/** The app's version, under the four names its callers use. */
public class AppVersionUtils {

    private static PackageInfo packageInfo() {
        try {
            return LinkApplication.getAppContext().getPackageManager()
                    .getPackageInfo(LinkApplication.getAppContext().getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        // A package whose versionName is null also gives "", so callers never get null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersion() {
        return getVersionName();
    }

    public static String getClientVersion() {
        return getVersionName();
    }
}
