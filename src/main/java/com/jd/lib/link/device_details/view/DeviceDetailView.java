/*
 * Contract for a screen that shows a device's detail Result and its status texts. It exposes the
 * title view, description view, web view, a string-keyed map of title buttons and the current
 * ResultDevice.
 */
package com.jd.lib.link.device_details.view;

import android.webkit.WebView;
import android.widget.TextView;

import com.jd.lib.link.common.view.BaseView;
import com.jd.lib.link.device_details.model.Result;
import com.jd.lib.link.device_details.model.ResultDevice;
import com.jd.lib.link.view.HtmlTitleButton;

import java.util.HashMap;

public interface DeviceDetailView extends BaseView{
        void showDevice(String deviceId, Result result);
        void showStatus(String deviceId, final String state, final String title, final String desc);

        HashMap<String, HtmlTitleButton> getButtons();
        TextView getTitleView();
        TextView getDescView();

        WebView getWebView();

        ResultDevice getDevice();
}
