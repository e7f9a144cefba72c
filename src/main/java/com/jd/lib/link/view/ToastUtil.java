package com.jd.lib.link.view;

import android.content.Context;
import android.widget.Toast;

import com.jd.lib.link.LinkApplication;
import com.jingdong.jdsdk.widget.JDToast;

/**
 * 消息提示条
 */
public class ToastUtil {
    /**
     * One JDToast is shared by all calls. It is created with the application context of the first
     * display call and then reused, so each new message replaces the current text and duration.
     */
    public static JDToast toast;
    static ToastUtil instance;

    public static void showResString(int resId) {
        Context context = LinkApplication.getAppContext();
        display(context, context.getResources().getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Returns a lazily created shared instance. The toast is shown even when the text is empty,
     * though display ignores it.
     */
    public static ToastUtil show(Context con, String text, int duration) {
        display(con, text, duration);
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    public static ToastUtil showRes(Context con, int resId, int duration) {
        return show(con, con.getResources().getString(resId), duration);
    }

    public void release() {

    }

    public static void showText(String text) {
        display(LinkApplication.getAppContext(), text, Toast.LENGTH_SHORT);
    }

    public static void showTextWithContext(Context con, String text) {
        display(con, text, Toast.LENGTH_SHORT);
    }

    public static void display(Context context, String text, int duration) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (null == toast)
                toast = new JDToast(context.getApplicationContext(), (byte) 2);

            toast.setDuration(duration);
            toast.setText("" + text);
            toast.show();
        }


    }

}
