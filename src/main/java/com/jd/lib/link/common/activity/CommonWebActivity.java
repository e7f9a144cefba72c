/*
 * Shows the page named by the "url" extra in a WebView made in createContentView. That method runs
 * inside BaseActivity.onCreate, so webView is already set when this class's onCreate uses it. A
 * plain WebViewClient keeps link clicks in the view, and back steps through page history before
 * leaving the screen.
 */
package com.jd.lib.link.common.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.utils.WebViewUtils;

/** A web page (extra "url") under the title bar. */
public class CommonWebActivity extends BaseActivity implements View.OnClickListener {

    protected WebView webView;

    @Override
    protected View createContentView() {
        webView = new WebView(this);
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton.setImage("drawable_back");
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        WebViewUtils.setupWebView(webView, true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first goes through the WebView's history and leaves the screen only from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
