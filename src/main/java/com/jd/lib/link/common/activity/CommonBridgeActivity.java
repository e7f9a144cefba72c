/*
 * Shows the page named by the "url" extra, wired to a WebViewJavascriptBridge that turns page
 * events and page messages into BridgeListener calls on this activity. Page start and finish drive
 * the base loading view and the title, and a load error shows the network-error view. Toast,
 * alert, link and request messages become a toast, a dialog, an ACTION_VIEW intent or finish().
 * Each payload goes through json(), which turns text that isn't a JSON object into an empty
 * object, so the opt lookups fall back to their defaults.
 */
package com.jd.lib.link.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.common.jsbridge.WebViewJavascriptBridge;
import com.jd.lib.link.utils.WebViewUtils;
import com.jd.lib.link.view.ToastUtil;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;

import org.json.JSONObject;

/**
 * A page (extra "url") joined to native code by the JS bridge: it can show toasts and alerts,
 * open links and close itself (a request of type "closeWindow").
 */
public class CommonBridgeActivity extends BaseActivity implements View.OnClickListener, WebViewJavascriptBridge.BridgeListener {

    private WebView webView;

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_commonbridge, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton.setImage("drawable_back");
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);
        // The bridge turns JavaScript on and installs its own WebViewClient and WebChromeClient,
        // replacing any that setupWebView set. It is created after setup and before loadUrl so
        // that the first page's events already reach this listener.
        WebViewUtils.setupWebView(webView, false);
        // No field keeps the bridge; the WebView holds it through addJavascriptInterface.
        new WebViewJavascriptBridge(this, webView, this);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) onBackPressed();
    }

    @Override
    public void onPageStarted(String url) {
        showLoading();
    }

    @Override
    public void onPageFinished(String url) {
        hideLoading();
        // The title bar takes the loaded page's own title.
        titleView.setText(webView.getTitle());
    }

    @Override
    public void onReceivedError(String errorCode) {
        hideLoading();
        setNetErrorVisibility(View.VISIBLE);
    }

    @Override
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void notifyActionBarUpdate(int count, String info1, String info2) {
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    @Override
    public void showToast(String info) {
        // For example, '{"message":"Saved"}' shows "Saved", while plain "hello" parses to an empty
        // object and is shown as it is.
        ToastUtil.showText(json(info).optString("message", info));
    }

    @Override
    public void showAlert(String info, final WebViewJavascriptBridge.JsCallback callback) {
        JSONObject json = json(info);
        // The page sets the title, body and button label; without a messageYes, the confirm string
        // is used as the label.
        final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle5(this,
                json.optString("messageTitle"), json.optString("message"), json.optString("messageYes", getString(R.string.dialog_confirm)));
        // The callback is null when the page sent no callbackId, so the page is answered "1" only
        // if it asked for an answer.
        dialog.setOnLeftButtonClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.callback("1");
        });
        dialog.show();
    }

    @Override
    public void handleRequest(String data, WebViewJavascriptBridge.JsCallback callback) {
        // Only type "closeWindow" has an effect; any other request does nothing.
        if ("closeWindow".equals(json(data).optString("type"))) finish();
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
