/* Stand-in for the host app's screen helper (the host app is not available here). */
package com.jingdong.jdsdk.utils;

import android.content.res.Resources;

public class DPIUtil {

    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(float dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
