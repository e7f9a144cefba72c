package com.jd.lib.link.http;

/**
 * A ResponseCallback that also shows a loading state while its request runs.
 */
public abstract class ResponseHandler extends ResponseCallback {

    @Override
    public void onStart() {
        showLoading();
    }

    @Override
    public void onFinish() {
        hideLoading();
    }

    public void showLoading() {
    }

    public void hideLoading() {
    }
}
