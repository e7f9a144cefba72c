/*
 * Wires a WebView to native code in both directions. The constructor turns JavaScript on, exposes
 * this object to the page under INTERFACE and installs clients that pass page start, finish, error
 * and progress to the BridgeListener; every finished page gets the bridge script injected.
 * Messages arrive on send from a WebView thread, are posted to the main thread and routed by
 * handlerName. Answers and native calls go back through deliver as a javascript: URL calling
 * WebViewJavascriptBridge._handleMessageFromNative.
 */
package com.jd.lib.link.common.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jd.lib.link.R;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a WebView's page to native code. The page sends JSON messages through the interface
 * "WebViewJavascriptBridgeNative" (its script, R.raw.webviewjavascriptbridge, is injected when a
 * page finishes): {"handlerName", "data", "callbackId"}, handlerName one of handleRequest,
 * showToast, showAlert and openUrl. A callback's answer goes back to the page as
 * {"responseId", "responseData"}; callHandler sends the page {"handlerName", "data"}.
 */
public class WebViewJavascriptBridge {

    /**
     * The page's script reaches send under this global name.
     */
    public static final String INTERFACE = "WebViewJavascriptBridgeNative";

    /** Answers one message of the page. */
    public interface JsCallback {
        void callback(String data);
    }

    /** What the page asks of native code, and what happens to the page. */
    public interface BridgeListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onReceivedError(String errorCode);

        void openUrl(String url);

        void notifyActionBarUpdate(int count, String info1, String info2);

        void onProgressChanged(int newProgress);

        void showToast(String info);

        void showAlert(String info, JsCallback callback);

        void handleRequest(String data, JsCallback callback);
    }

    private final Activity activity;
    private final WebView webView;
    private final BridgeListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewJavascriptBridge(Activity activity, WebView webView, BridgeListener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewJavascriptBridge.this.listener.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The script is injected again on every finished page because a new page loses
                // earlier injected script; it runs before the listener is told, so the page
                // already has the bridge when listeners react.
                injectScript();
                WebViewJavascriptBridge.this.listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the numeric error code is passed on, as a string.
                WebViewJavascriptBridge.this.listener.onReceivedError(String.valueOf(errorCode));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewJavascriptBridge.this.listener.onProgressChanged(newProgress);
            }
        });
    }

    private void injectScript() {
        try {
            // The raw resource is read on each injection; a read failure is logged, and the page
            // then runs without the bridge.
            String script = FileUtils.readStream(activity.getResources().openRawResource(R.raw.webviewjavascriptbridge));
            webView.loadUrl("javascript:" + script);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /** The page's entry point: one message, handled on the main thread. */
    @JavascriptInterface
    public void send(final String message) {
        // Posting returns control to the page at once; the message is handled later on the main
        // thread.
        handler.post(() -> dispatch(message));
    }

    private void dispatch(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // optString gives "" for a missing key, so a missing handlerName falls to the default
            // branch, which logs it, and missing data arrives as "".
            String name = json.optString("handlerName");
            String data = json.optString("data");
            // With no callbackId the callback is null, so listeners must check for null before
            // answering.
            JsCallback callback = callbackFor(json.optString("callbackId"));
            switch (name) {
                case "handleRequest":
                    listener.handleRequest(data, callback);
                    break;
                case "showToast":
                    listener.showToast(data);
                    break;
                case "showAlert":
                    listener.showAlert(data, callback);
                    break;
                case "openUrl":
                    listener.openUrl(data);
                    break;
                default:
                    Logger.debug("WebViewJavascriptBridge", "no handler " + name);
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private JsCallback callbackFor(final String callbackId) {
        // An empty id means the page wants no answer.
        if (callbackId.isEmpty()) return null;
        // Each call posts one response carrying the same responseId, so the page ties every answer
        // to its request.
        return data -> {
            try {
                deliver(new JSONObject().put("responseId", callbackId).put("responseData", data));
            } catch (JSONException e) {
                Logger.error(e);
            }
        };
    }

    /** Calls the page's handler name with data. */
    public void callHandler(String name, String data) {
        // No callbackId is sent, so the page cannot answer this call.
        try {
            deliver(new JSONObject().put("handlerName", name).put("data", data));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private void deliver(final JSONObject message) {
        // JSONObject.quote turns the JSON text into a quoted, escaped JavaScript string literal,
        // so {"a":1} is passed as "{\"a\":1}". Posting keeps loadUrl on the main thread even when
        // a callback runs on another thread.
        handler.post(() -> webView.loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ");"));
    }
}
