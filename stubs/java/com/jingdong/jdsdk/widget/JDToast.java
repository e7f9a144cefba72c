/*
 * Stand-in for the host app's toast widget (the host app is not available here), on Android's
 * own Toast. The style byte is the host's and has no effect here.
 */
package com.jingdong.jdsdk.widget;

import android.content.Context;
import android.widget.Toast;

public class JDToast {

    private final Toast toast;

    public JDToast(Context context, byte style) {
        toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void setText(CharSequence text) {
        toast.setText(text);
    }

    public void show() {
        toast.show();
    }
}
