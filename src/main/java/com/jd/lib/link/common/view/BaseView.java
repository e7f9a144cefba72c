package com.jd.lib.link.common.view;

import android.app.Activity;

/** What a presenter asks of its screen. */
public interface BaseView {
    void showLoading();

    void hideLoading();

    void showProgress();

    void hideProgress();

    Activity getActivity();

    void onError(String message, Throwable error);
}
