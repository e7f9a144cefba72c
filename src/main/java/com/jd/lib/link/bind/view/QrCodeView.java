package com.jd.lib.link.bind.view;

import android.app.Activity;

import com.jd.lib.link.bind.model.ProductModel;

/** The screen that handles a scanned QR code, as QrCodePresenter drives it. */
public interface QrCodeView {
    Activity getActivity();

    void showLoading();

    void hideLoading();

    /** The code's data, as the payload or the cloud's parse gives it. */
    void showQrData(String data);

    /** The product the code binds. */
    void showProduct(ProductModel model);

    void showError(String message, Throwable error);

    void showParseError();

    void showUnrecognized();
}
