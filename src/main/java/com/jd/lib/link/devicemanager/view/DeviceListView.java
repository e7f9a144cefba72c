/*
 * Contract between the device-management presenter and its screen. Besides loading, errors, toasts
 * and showing or reloading the list, it hands out the screen's RecyclerView, layout manager,
 * adapter, two text views and placeholder, so the presenter can work on those widgets directly.
 */
package com.jd.lib.link.devicemanager.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.devicemanager.adapter.DeviceListAdapter;
import com.jd.lib.link.home.model.DeviceModel;

import java.util.ArrayList;

/** The device-management screen, as its presenter drives it. */
public interface DeviceListView {
    /**
     * Returns the app's BaseActivity rather than a plain Context, so the presenter can use
     * BaseActivity members.
     */
    BaseActivity getContext();

    void showLoading();

    void hideLoading();

    void showError(String message, Throwable error);

    void showDevices(ArrayList<DeviceModel> devices);

    void reloadDevices();

    void showToast(String message);

    RecyclerView getRecyclerView();

    LinearLayoutManager getLayoutManager();

    DeviceListAdapter getAdapter();

    TextView getNameView();

    TextView getTimeView();

    View getPlaceholderView();
}
