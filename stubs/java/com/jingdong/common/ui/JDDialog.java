/*
 * Stand-in for the host app's dialog (the host app is not available here), on Android's own
 * Dialog: an optional title and message over one or two buttons. posButton is the left (or only)
 * button, negButton the right one.
 */
package com.jingdong.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JDDialog extends Dialog {

    public final TextView titleView, messageView;
    public final Button posButton, negButton;

    JDDialog(Context context, String title, String message, String left, String right) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(40, 40, 40, 40);
        titleView = text(context, root, title, 20);
        messageView = text(context, root, message, 16);
        LinearLayout buttons = new LinearLayout(context);
        root.addView(buttons);
        posButton = button(context, buttons, left);
        negButton = button(context, buttons, right);
        setContentView(root);
    }

    private static TextView text(Context context, LinearLayout parent, String text, int size) {
        TextView view = new TextView(context);
        view.setTextSize(size);
        view.setTextColor(Color.BLACK);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        parent.addView(view);
        return view;
    }

    private static Button button(Context context, LinearLayout parent, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setMessage(CharSequence message, boolean html) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setOnLeftButtonClickListener(View.OnClickListener listener) {
        posButton.setOnClickListener(listener);
    }

    public void setOnRightButtonClickListener(View.OnClickListener listener) {
        negButton.setOnClickListener(listener);
    }
}
