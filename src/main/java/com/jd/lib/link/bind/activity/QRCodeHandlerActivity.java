/*
 * Routes a scanned QR string from the "qrString" extra. An empty string ends in an error dialog.
 * Otherwise QrCodePresenter tries to extract a payload: a payload found is handled locally by
 * showQrData, and a code without one is sent to the server through parseQrCode. The activity acts
 * as the presenter's QrCodeView, which calls back into the progress, error, product and data
 * methods. The paths shown here end either by starting another screen and finishing, or in a
 * non-cancelable dialog whose button finishes the activity.
 */
package com.jd.lib.link.bind.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.view.QrCodeView;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.bind.presenter.QrCodePresenter;
import com.jd.lib.link.common.activity.CommonBridgeActivity;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.WifiUtils;
import com.jd.lib.link.view.LoadingDialog;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;

public class QRCodeHandlerActivity extends Activity implements QrCodeView {
    /**
     * Stays null when the QR string is empty, since onCreate then only shows the error dialog.
     */
    private QrCodePresenter presenter;
    /**
     * Raw scanned string, kept so bindProduct can send it along with the product uuid.
     */
    private String qrCode;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qrCode = getIntent().getStringExtra("qrString");
        if (TextUtils.isEmpty(qrCode)) {
            showErrorDialog(getString(R.string.qrcode_error));
        } else {
            presenter = new QrCodePresenter(this);
            String data = presenter.extractQrData(qrCode);
            // When the code carries no payload of its own, the code is sent to the server.
            // Otherwise its payload is handled here.
            if (TextUtils.isEmpty(data)) {
                presenter.parseQrCode(qrCode);
            } else {
                showQrData(data);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A zero transition removes the animation when this screen is left.
        overridePendingTransition(0, 0);
    }

    public void showLoading() {
        // Builds the dialog at most once at a time and not while finishing. An exception from
        // show() is swallowed and printed only when Logger.DEBUG is set.
        if (loadingDialog == null && !isFinishing()) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            if (!loadingDialog.isShowing()) {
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

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Reset even when not showing, so the next showLoading creates a fresh dialog.
        loadingDialog = null;
    }

    public void showProgress() {
        showLoading();
    }

    public void hideProgress() {
        hideLoading();
    }

    @Override
    public void showError(String s, Throwable t) {
        showErrorDialog(getString(R.string.qrcode_error));
    }


    public BaseActivity getBaseActivity() {
        // This activity extends plain Activity, so there is no BaseActivity to return.
        return null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showProduct(final ProductModel model) {
        // Type 0 counts as unsupported. Any other type needs Wi-Fi: when connected, BindActivity
        // starts with request code 11 and this screen finishes. Without Wi-Fi, a non-cancelable
        // prompt appears, and its button also finishes this screen.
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
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * The data names a product ({"product_uuid"}), bound through the cloud, or a page ({"url"}),
     * opened in the bridge page.
     */
    @Override
    public void showQrData(String data) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(data);
            // product_uuid is checked first, so an object holding both keys is bound as a product.
            // A string that is not a JSON object leads to the parse-error dialog.
            if (json.has("product_uuid")) {
                presenter.bindProduct(json.getString("product_uuid"), qrCode);
            } else if (json.has("url")) {
                onBindUrl(json.getString("url"));
            } else {
                showUnrecognized();
            }
        } catch (org.json.JSONException e) {
            showParseError();
        }
    }

    public void onBindUrl(String bindUrl) {
        Intent intent = new Intent(this, CommonBridgeActivity.class);
        intent.putExtra("url", bindUrl);
        startActivity(intent);
        // The loading dialog is dismissed before finishing so it does not outlive the activity.
        hideLoading();
        finish();
    }

    @Override
    public void showParseError() {
        showErrorDialog(getString(R.string.qrcode_error));
    }

    @Override
    public void showUnrecognized() {
        showErrorDialog(getString(R.string.qrcode_no_support));
    }

    private void showErrorDialog(String msg) {
        // Non-cancelable by back press or outside touch, so only the confirm button, which also
        // finishes the activity, closes it.
        final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle1(this, msg, getString(R.string.dialog_confirm));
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
