package com.jd.lib.link.bind.view;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/** The bind screen, as BindPresenter drives it. */
public interface BindView {
    Activity getActivity();

    View getLoadingView();

    void showLoading();

    void hideLoading();

    void showError(String message, Throwable error);

    /** The product's manual pages and its image. */
    void showManual(ArrayList<String> manualUrls, String deviceImage);

    void updateTimer(long millisUntilFinished);

    void updateCount(int successCount, int failCount);
}
