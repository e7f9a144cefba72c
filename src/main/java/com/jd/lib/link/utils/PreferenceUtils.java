/*
 * Reads one string from a named private SharedPreferences file, giving defValue when the key is
 * absent.
 */
package com.jd.lib.link.utils;

import android.content.Context;

public class PreferenceUtils {

    public static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
