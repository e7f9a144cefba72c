package com.solvirio.dingdong.wifi;

import java.util.Locale;

public class WifiUtils {

    /** A BSSID in lower case with two-digit parts ("0:1a:..." becomes "00:1a:..."); "" for none. */
    public static String formatBssid(String bssid) {
        if (bssid == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String part : bssid.trim().split(":")) {
            if (sb.length() > 0) sb.append(':');
            sb.append(part.length() == 1 ? "0" + part : part);
        }
        return sb.toString().toLowerCase(Locale.US);
    }
}
