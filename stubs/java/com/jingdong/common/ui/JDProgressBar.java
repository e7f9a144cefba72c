/* Stand-in for the host app's spinner (the host app is not available here): Android's ProgressBar. */
package com.jingdong.common.ui;

import android.content.Context;
import android.widget.ProgressBar;

public class JDProgressBar extends ProgressBar {
    public JDProgressBar(Context context) {
        super(context);
    }
}
