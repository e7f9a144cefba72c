package com.jd.smart.jdlink.config.bind;

import com.jd.smart.jdlink.config.model.WiFiScanModel;

/** The result of binding one device. */
public interface BindCallback {
    void onSuccess(WiFiScanModel scanModel);

    void onFailure(WiFiScanModel scanModel, String message);
}
