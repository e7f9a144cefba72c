package com.solvirio.dingdong.util;

public final class CodeUtil {

    /** The last n characters of s (all of s when it is shorter). */
    public static String takeChars(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }
}
