/*
 * Null-safe emptiness checks and a digits-only test for strings.
 */
package com.solvirio.dingdong.util;

public final class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** Whether s is one or more decimal digits. */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, while a sign, space or
            // decimal point makes the result false.
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }
}
