package com.jd.lib.link.bind.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.view.QRCodeView;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.bind.presenter.QRCodePresenter;
import com.jd.lib.link.common.activity.CommonBridgeActivity;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.WifiUtils;
import com.jd.lib.link.view.LoadingDialog;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;

/**
 * Screen with no layout that turns a scanned QR string into a bind flow. Every outcome either
 * opens another screen and finishes, or shows a dialog whose button finishes.
 */
public class QRCodeHandlerActivity extends Activity implements QRCodeView {
    private QRCodePresenter presenter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String qrCode = getIntent().getStringExtra("qrString");
        if (TextUtils.isEmpty(qrCode)) {
            // An empty or missing "qrString" extra goes straight to the error dialog. The
            // presenter is not created in that case.
            showErrorDialog(getString(R.string.qrcode_error));
        } else {
            presenter = new QRCodePresenter(this);
            String type = presenter.parseType(qrCode);
            // When no type can be parsed locally, the code is sent to the server. Otherwise it is
            // handled with the parsed type.
            if (TextUtils.isEmpty(type)) {
                presenter.queryQRCode(qrCode);
            } else {
                presenter.handleQRCode(type, qrCode);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0, 0 suppresses the transition animation, so this screen leaves without a
        // visible animation.
        overridePendingTransition(0, 0);
    }

    private void showLoading() {
        // Only one loading dialog exists at a time. None is created once the activity is
        // finishing.
        if (loadingDialog == null && !isFinishing()) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            if (!loadingDialog.isShowing()) {
                // show() can throw when the window is no longer valid. The failure is swallowed
                // and only printed in debug builds.
                try {
                    loadingDialog.show();
                } catch (Exception e) {
                    if (Logger.DEBUG) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so the next showLoading
        // builds a fresh one.
        loadingDialog = null;
    }

    @Override
    public void showProgress() {
        showLoading();
    }

    @Override
    public void hideProgress() {
        hideLoading();
    }

    @Override
    public void onError(String s, Throwable t) {
        showErrorDialog(getString(R.string.qrcode_error));
    }


    @Override
    public BaseActivity getBaseActivity() {
        // This activity is not a BaseActivity, so the view returns null here. Callers must use
        // getActivity().
        return null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onModelLoaded(final ProductModel model) {
        // Type 0 means the model is not supported for binding.
        if (model.getType() == 0) {
            showErrorDialog(getString(R.string.qrcode_no_support));
        } else {
            if (WifiUtils.isWifiConnected()) {
                BindActivity.start(this, model, 11);
                finish();
            } else {
                Resources resources = getResources();
                final JDDialog dialog = JDDialogFactory.getInstance()
                        .createJdDialogWithStyle5(this, resources.getString(R.string.prompt),
                                resources.getString(R.string.prompt_needwifi_toadd), resources.getString(R.string.iknow));
                dialog.setOnLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // The dialog cannot be cancelled, so its button, which also finishes, is the only
                // way out.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    @Override
    public void onBindUrl(String bindUrl) {
        Intent intent = new Intent(this, CommonBridgeActivity.class);
        intent.putExtra("url", bindUrl);
        startActivity(intent);
        // The loading dialog is dismissed before finish so it does not outlive its window.
        hideLoading();
        finish();
    }

    @Override
    public void onQRCodeError() {
        showErrorDialog(getString(R.string.qrcode_error));
    }

    @Override
    public void onNotSupported() {
        showErrorDialog(getString(R.string.qrcode_no_support));
    }

    private void showErrorDialog(String msg) {
        final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle1(this, msg, getString(R.string.dialog_confirm));
        // The dialog cannot be cancelled or dismissed by an outside touch. Confirm is the only
        // exit, and it closes the activity.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

}
