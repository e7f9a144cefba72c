/*
 * Shows a modal loading dialog that holds only a 34dp JDProgressBar, centred on a background that
 * is not dimmed. It cannot be cancelled the usual way; the back key instead dismisses it and, when
 * it was opened from a QRCodeHandlerActivity, finishes that activity too.
 */
package com.jd.lib.link.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jd.lib.link.bind.activity.QRCodeHandlerActivity;
import com.jd.lib.link.utils.DisplayUtils;
import com.jingdong.common.ui.JDProgressBar;

/**
 * 加载提示框：loading
 */
public class LoadingDialog extends ProgressDialog {

    private Context hostContext;

    public LoadingDialog(Context context) {
        super(context);
        hostContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JDProgressBar progressBar = new JDProgressBar(getContext());
        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dipToPx(34.0F), DisplayUtils.dipToPx(34.0F));
        layout.setGravity(Gravity.CENTER);

        // Top padding equal to the status bar height keeps the centred spinner clear of the status
        // bar area.
        layout.setPadding(0, DisplayUtils.getStatusBarHeight(), 0, 0);

        layout.addView(progressBar, layoutParams);
        setContentView(layout);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // FLAG_DIM_BEHIND with a dim amount of 0 leaves the screen behind the dialog undimmed.
        params.dimAmount = 0f;
        getWindow().setAttributes(params);

        setCancelable(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Because the dialog is not cancelable, back is handled here: it dismisses the dialog
            // and consumes the key by returning true.
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                if (hostContext instanceof QRCodeHandlerActivity) {
                    ((QRCodeHandlerActivity) hostContext).finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
