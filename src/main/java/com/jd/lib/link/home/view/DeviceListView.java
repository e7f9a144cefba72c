/*
 * Declares what a device-list screen must offer: receiving and returning DeviceModel lists,
 * loading and refresh indicators, and error or empty states.
 */
package com.jd.lib.link.home.view;

import com.jd.lib.link.common.view.BaseView;
import com.jd.lib.link.home.model.DeviceModel;

import java.util.List;

public interface DeviceListView extends BaseView {

    void setDeviceList(List<DeviceModel> list);

    List<DeviceModel> getDeviceList();

    void showLoading();

    void hideLoading();

    void showError(String message);
    
    void showEmptyView();
    
    void setRefreshing(boolean isRefreshing);
}
