/*
 * Screen measures read from the system resources, so they need no app context.
 */
package com.jd.lib.link.utils;

import android.content.res.Resources;

public class DisplayUtils {

    public static int dipToPx(float dip) {
        // Adding 0.5 before the cast rounds to nearest: 10 dip at density 2.75 gives 27.5 + 0.5 =
        // 28.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Zero when the platform defines no such dimen.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
