/*
 * Stand-in for the host app's product search page (the host app is not available here): it opens
 * the page the host registers for product search, with the bundle as extras.
 */
package com.jingdong.common.deeplinkhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DeepLinkProductListHelper {

    public static final String ACTION = "com.jingdong.action.PRODUCT_LIST";

    public static void startProductListActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(ACTION).putExtras(bundle);
        if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
    }
}
