package com.jd.lib.link.http;

import okhttp3.Headers;

/**
 * A reply to one HttpClient request, called on the main thread: onStart, then onSuccess or
 * onFailure, then onFinish. A request whose callback says it is cancelled (under any of the names
 * callers override) delivers nothing more.
 */
public abstract class ResponseCallback {

    public void onStart() {
    }

    public void onFinish() {
    }

    public abstract void onSuccess(int statusCode, Headers headers, String response);

    public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isCanceled() {
        return false;
    }

    public boolean isActivityFinishing() {
        return false;
    }

    final boolean cancelled() {
        return isCancelled() || isCanceled() || isActivityFinishing();
    }
}
