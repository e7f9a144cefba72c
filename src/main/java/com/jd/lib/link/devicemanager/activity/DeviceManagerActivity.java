/*
 * Shows the user's bound devices as a horizontally scrolling row of cards and acts as the view for
 * DeviceListPresenter. The presenter receives card clicks, scroll and attach events and calls back
 * into showDevices, reloadDevices and the loading and error methods. onResume asks it to load
 * devices each time the page comes to the front, so showDevices runs repeatedly and keeps the
 * earlier selection where it still fits. When any device carries an audio uuid, the presenter is
 * also registered with DingDongApi as a cloud callback until onDestroy removes it.
 */
package com.jd.lib.link.devicemanager.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.activity.ProductModelListActivity;
import com.jd.lib.link.device_details.activity.DeviceDetailActivity;
import com.jd.lib.link.devicemanager.HorizontalCardDecoration;
import com.jd.lib.link.devicemanager.adapter.DeviceListAdapter;
import com.jd.lib.link.devicemanager.view.DeviceListView;
import com.jd.lib.link.devicemanager.presenter.DeviceListPresenter;
import com.jd.lib.link.home.model.DeviceModel;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.view.ToastUtil;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;
import com.solvirio.dingdong.ai.DingDongApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备管理界面
 */
public class DeviceManagerActivity extends BaseActivity implements View.OnClickListener, DeviceListView {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DeviceListAdapter adapter;
    private DeviceListPresenter presenter;
    private TextView deviceName;
    private TextView bindTime;

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_device_manager, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, because the scroll listener, attach listener and adapter click listener
        // wired below are all taken from this presenter.
        presenter = new DeviceListPresenter(this);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImage("drawable_back");
        leftButton.setOnClickListener(this);
        titleView.setText("智能设备管理");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("添加");
        rightButton.setOnClickListener(this);
        deviceName = (TextView) findViewById(R.id.tv_name);
        bindTime = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.tv_unbind).setOnClickListener(this);
        findViewById(R.id.btn_detail).setOnClickListener(this);

        TextView emptyDesc = (TextView) findViewById(R.id.empty_desc);
        emptyDesc.setText("您还没有智能设备哦");

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Insets the first and last cards so each of them can be centred in the row.
        HorizontalCardDecoration decoration = new HorizontalCardDecoration(this);
        recyclerView.addItemDecoration(decoration);

        recyclerView.addOnScrollListener(presenter.scrollListener);
        recyclerView.addOnChildAttachStateChangeListener(presenter.attachListener);

        adapter = new DeviceListAdapter(this);
        // Set before setAdapter so the holders created for the first layout get this listener.
        adapter.setListener(presenter);
        recyclerView.setAdapter(adapter);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button1) { //返回
            onBackPressed();
        } else if (id == R.id.button4) { //绑定新设备 ...
            TrackUtil.sendClick(this, "SmartDevice_DeviceManage_AddDevice", "智能设备管理页", "SmartDevice_DeviceManage");
            Intent intent = new Intent(this, ProductModelListActivity.class);
            startActivity(intent);
        } else if (id == R.id.tv_unbind) { //解绑设备
            if (adapter != null) {
                TrackUtil.sendClick(this, "SmartDevice_DeviceManage_UnbindDevice", "智能设备管理页", "SmartDevice_DeviceManage");
                Resources resources = this.context.getResources();
                final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle6(this.context, "提示", null, getString(R.string.cancel), getString(R.string.dialog_confirm));
                dialog.setMessage(resources.getString(R.string.device_setting_unbind_device_prompt), false);
                dialog.setOnRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        presenter.onReset();
                        TrackUtil.sendClick(DeviceManagerActivity.this, "SmartDevice_DeviceManage_ConfirmUnbindDevice", "智能设备管理页", "SmartDevice_DeviceManage");
                    }
                });
                dialog.setOnLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        TrackUtil.sendClick(DeviceManagerActivity.this, "SmartDevice_DeviceManage_CancelUnbindDevice", "智能设备管理页", "SmartDevice_DeviceManage");
                    }
                });
                dialog.show();
            }
        } else if (id == R.id.btn_detail) { //设备详情
            // Needs a selected device; getSelectedDevice returns null once the list is empty.
            if (adapter != null && adapter.getSelectedDevice() != null) {
                TrackUtil.sendClick(this, "SmartDevice_DeviceManage_EnterDeviceDetail", "智能设备管理页", "SmartDevice_DeviceManage");
                Map<String, String> param = new HashMap<>();
                param.put("pro_uuid", adapter.getSelectedDevice().getProduct_uuid());
                // Devices of type 2 are opened by their audio uuid, all other types by their feed
                // id.
                DeviceDetailActivity.start(this,
                        adapter.getSelectedDevice().getType() == 2 ? adapter.getSelectedDevice().getAudio_uuid() : adapter.getSelectedDevice().getFeed_id(),
                        adapter.getSelectedDevice().getType(),
                        10);
            }
        }
    }

    @Override
    public void showLoading() {
        showProgress();

    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showError(String message, Throwable err) {
        // checkNetwork runs on every error, while the timeout toast appears only when a Throwable
        // came with it, so a message-only error shows no toast from here.
        checkNetwork();
        if (err != null) {
            ToastUtil.showResString(R.string.net_error_timeout);
        }
    }

    @Override
    public BaseActivity getContext() {
        return this;
    }

    @Override
    public void showDevices(final ArrayList<DeviceModel> devicesList) {
        String audioUuid = "";
        boolean hasAudio = false;

        if(devicesList != null && !devicesList.isEmpty()) {
            findViewById(R.id.empty_data_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_dev_content).setVisibility(View.VISIBLE);
            if (adapter != null) {
                // Read before setDevices replaces the list, so this is the selection clamped to
                // the previous list.
                int index = adapter.getSelectedIndex();
                adapter.setDevices(devicesList);
                // Checked again against the new count: with card 4 selected in a five-card list
                // and a reload of three cards, 4 >= 3, so the first card is selected.
                if (index < 0 || index >= adapter.getItemCount()) {
                    index = 0;
                }
                if (devicesList == null || index >= devicesList.size() || devicesList.get(index) == null) {
                    hasAudio = false;
                } else {
                    hasAudio = (2 == (devicesList).get(index).getType());
                    // A selected device of type 3 hides the placeholder view, which is the unbind
                    // text; any other type shows it.
                    if(devicesList.get(index).getType() == 3){
                        getPlaceholderView().setVisibility(View.GONE);
                    }else {
                        getPlaceholderView().setVisibility(View.VISIBLE);
                    }
                    if (hasAudio) {
                        audioUuid = devicesList.get(index).getAudio_uuid();
                    }
                }
                final int position = index;
                // Posted so the presenter selects and scales cards on a later turn of the main
                // thread rather than during this adapter update.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        presenter.selectPosition(position, false, false);
                        presenter.scaleItems();
                    }
                });
            }

            // Runs even when the adapter is null; hasAudio and audioUuid then keep their defaults
            // of false and empty.
            setupCloud(devicesList, hasAudio, audioUuid);

        }else{
            //用户没有绑定任何设备
            findViewById(R.id.empty_data_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_dev_content).setVisibility(View.GONE);
        }
    }

    /**
     * Registers the presenter for DingDongApi cloud callbacks only when at least one device has a
     * non-empty audio uuid; with no such device nothing is registered.
     */
    private void setupCloud(ArrayList<DeviceModel> devicesList, final boolean hasAudio, final String audioUuid) {

        //防空
        if(devicesList == null || devicesList.isEmpty()){
            return;
        }

        boolean hasDdsDevice = false;
        if(devicesList != null && devicesList.size()>0){
            for (DeviceModel deviceModel :
                    devicesList) {
                if(!TextUtils.isEmpty(deviceModel.getAudio_uuid())){
                    hasDdsDevice = true;
                    break;
                }
            }
            if(hasDdsDevice){
                // The work waits until CloudManager is ready. The callback is removed before it is
                // added so that running this on every load does not add the presenter on top of an
                // earlier registration.
                CloudManager.getInstance().runWhenReady(LinkApplication.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "addCloudCallback");
                        // When the selected card is type 2, the loading indicator is shown and
                        // that device's audio uuid is passed to selectVbox.
                        if (hasAudio) {
                            showLoading();
                            DingDongApi.getInstance().selectVbox(audioUuid);
                        }
                        DingDongApi.getInstance().removeIDDCloudCallback(presenter);
                        DingDongApi.getInstance().addCloudCallback(presenter);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    public DeviceListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public TextView getNameView() {
        return deviceName;
    }

    @Override
    public TextView getTimeView() {
        return bindTime;
    }

    /**
     * Applies an unbind locally: the toast reports success, then the selected card is dropped from
     * the adapter's list instead of fetching the list again.
     */
    @Override
    public void reloadDevices() {
        ToastUtil.showText("解绑成功");
        adapter.removeSelected();
        //防空
        if (adapter.getDevices() == null || adapter.getDevices().isEmpty()) {
            findViewById(R.id.empty_data_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_dev_content).setVisibility(View.GONE);
        } else {
            // removeSelected has reset the adapter's selection to 0, so the first remaining card
            // is selected and drives the placeholder visibility and cloud setup below, in the same
            // way as showDevices.
            presenter.selectPosition(0, true, false);

            String audioUuid = "";
            boolean hasAudio = false;

            // The cast holds only while the list came from showDevices, which passes an
            // ArrayList.
            ArrayList<DeviceModel> deviceModels = (ArrayList<DeviceModel>) adapter.getDevices();
            if (deviceModels != null && deviceModels.size() > 0 && deviceModels.get(0) != null) {
                hasAudio = (2 == (deviceModels).get(0).getType());
                if (hasAudio) {
                    audioUuid = deviceModels.get(0).getAudio_uuid();
                }
                if(deviceModels.get(0).getType() == 3){
                    getPlaceholderView().setVisibility(View.GONE);
                }else {
                    getPlaceholderView().setVisibility(View.VISIBLE);
                }
            }

            setupCloud(deviceModels, hasAudio, audioUuid);
        }
    }

    @Override
    public void showToast(String message) {
        ToastUtil.showText(message);
    }

    /**
     * The placeholder is the unbind text view, so hiding it removes the unbind action for that
     * card.
     */
    @Override
    public View getPlaceholderView() {
        return findViewById(R.id.tv_unbind);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter so cloud callbacks stop reaching it once this activity is
        // gone.
        DingDongApi.getInstance().removeIDDCloudCallback(presenter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackUtil.sendPageView(this, "SmartDevice_DeviceManage");
        // Reloading on every resume refreshes the list after the user comes back from the add page
        // or the detail page.
        presenter.loadDevices();
    }
}
