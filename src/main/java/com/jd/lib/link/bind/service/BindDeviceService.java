/*
 * Runs device configuration as a started service, driven by three intent actions: start, stop and
 * get_result. A start picks a path by configParams.type. One path is a ConfigProcess whose Wi-Fi
 * scans come back through onScanResult; the other is DingDongApi link mode, which reports through
 * onBindSuccess and onBindFailed. A start also arms a countdown whose ticks and final counts go
 * out as local timer broadcasts. Devices found are bound into success and failure lists,
 * rebroadcast after each change until stopConfig sets stopped, and in reset_wifi mode one
 * confirmed device ends the session early through notifyResetSuccess.
 */
package com.jd.lib.link.bind.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jd.lib.link.config.ConfigProcess;
import com.jd.lib.link.config.ConfigProcessFactory;
import com.jd.lib.link.config.DirectConfigProcess;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.utils.WifiConfigUploader;
import com.jd.smart.jdlink.config.ScanListener;
import com.jd.smart.jdlink.config.bind.BindCallback;
import com.jd.smart.jdlink.config.bind.SmartConfigBinder;
import com.jd.smart.jdlink.config.filter.WifiScanFilter;
import com.jd.smart.jdlink.config.model.ConfigParams;
import com.jd.smart.jdlink.config.model.WiFiScanModel;
import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.callback.IDDLinkCallback;
import com.solvirio.dingdong.wifi.WifiScanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BindDeviceService extends Service implements ScanListener, IDDLinkCallback {

    private ConfigParams configParams;
    private ConfigProcess configProcess;
    private WifiConfigUploader discoveryReporter;
    /**
     * Set by stopConfig and cleared by a new start. It silences sendBindResult and keeps a late
     * CloudManager init from starting a link.
     */
    private boolean stopped;

    /**
     * Devices the last scan accepted, compared across scans to decide whether a new bind round
     * should start.
     */
    private ArrayList<WiFiScanModel> scannedWifis = new ArrayList<>();
    private ArrayList<WiFiScanModel> successDevices = new ArrayList<>();
    private ArrayList<WiFiScanModel> failedDevices = new ArrayList<>();
    /**
     * In reset mode, becomes true once the target device is confirmed. That suppresses the failure
     * tracking and the discovery-timeout upload.
     */
    private boolean bindSucceeded;

    /**
     * Static so BindPresenter's receiver can compare it with the final timer broadcast. Each start
     * of type 1 or 2 rewrites it, while other types keep the previous value.
     */
    public static long timeoutMillis = 60 * 1000;

    private CountDownTimer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start intents.
        return null;
    }

    private void startTimeoutTimer() {
        // Cancels a countdown left from an earlier start, so the old timer stops broadcasting
        // before a new one begins.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new CountDownTimer(timeoutMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Counts of -1 mark a plain tick, which lets the receiver tell ticks apart from
                // the final report.
                sendTimerBroadcast(millisUntilFinished, -1, -1);
            }

            @Override
            public void onFinish() {

                // Tracks a failure only when nothing was bound: a reset that never confirmed, or
                // an add flow with no device either succeeding or failing.
                if ("reset_wifi".equals(configParams.pass_action) && !bindSucceeded) {
                    TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceSetup_ConnectNetworkFail", "设备添加流程页", "SmartDevice_DeviceSetup");
                } else if (!"reset_wifi".equals(configParams.pass_action) && successDevices.isEmpty() && failedDevices.isEmpty()) {
                    TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceAddFlow_AddDeviceFail", "设备添加流程页", "1", "SmartDevice_DeviceAddFlow");
                }

                // Sent before stopConfig because stopConfig clears the lists. This message, with
                // timeoutMillis as the time and the real counts, is what the receiver treats as
                // the session's end.
                sendTimerBroadcast(timeoutMillis, successDevices.size(), failedDevices.size());
                stopConfig(true);
            }
        };

        timer.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        String action = intent.getAction();
        if ("com.jd.smart.action.startconfig".equals(action)) {
            // Reset so that sendBindResult broadcasts again after an earlier stopConfig, and an
            // earlier reset's success does not count for this session.
            stopped = false;
            bindSucceeded = false;
            configParams = intent.getParcelableExtra("configParams");
            // The uploader is created per session from the product uuid and bind type, and every
            // later use checks it for null.
            discoveryReporter = WifiConfigUploader.create(configParams.product_uuid, configParams.bindType);

            if (configParams.type == 1) {
                timeoutMillis = 60 * 1000;

                configProcess = ConfigProcessFactory.create(configParams);
                if (configProcess != null) {
                    // A retry uses the process's retry variant when it offers one, and the normal
                    // process otherwise.
                    if (configParams.isRetry && configProcess.getRetryProcess() != null) {
                        configProcess = configProcess.getRetryProcess();
                    }
                    configProcess.setCallback(this);
                    configProcess.start();
                }

            } else if (configParams.type == 2) {
                timeoutMillis = 90 * 1000;

                // The link starts only inside this callback. The timer below is armed right after
                // init is called, so any time init takes counts against the 90 s.
                CloudManager.getInstance().init(getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        // A stop that came before the init leaves nothing to start.
                        if (stopped) return;
                        DingDongApi.getInstance().setIDDLinkCallback(BindDeviceService.this);
                        DingDongApi.getInstance().startLink(configParams.wifi_ssid, configParams.wifi_password);
                    }
                });

            }

            // Armed on every start, whatever the type.
            startTimeoutTimer();

        } else if ("com.jd.smart.action.stopconfig".equals(action)) {
            stopConfig(false);
        } else if ("com.jd.smart.action.get_result".equals(action)) {
            // Lets a screen ask for the current lists at any time; nothing is sent once the
            // session has stopped.
            sendBindResult();
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends the session: it may upload a discovery-timeout record, then cancels the timer, stops
     * the type's config path and empties all three lists. The timeout and a reset success both
     * pass true. A reset success has bindSucceeded set, so only a real timeout with nothing seen
     * is uploaded.
     */
    private void stopConfig(boolean reportTimeoutError) {

        if (successDevices.isEmpty() && scannedWifis.isEmpty() && !bindSucceeded && discoveryReporter != null && reportTimeoutError) {
            // Example: a type 2 session that times out with no scan and no bind reports 90 s,
            // computed as timeoutMillis / 1000.
            discoveryReporter.uploadStats(this, "isDiscovery", "0", "设备发现超时，超过" + (timeoutMillis / 1000) + "s最长绑定时间了", null);
        }

        stopped = true;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (configParams != null) {
            if (configParams.type == 1) {
                if (configProcess != null) {
                    configProcess.stop();
                }
                configProcess = null;
            } else if (configParams.type == 2) {
                // DingDongApi is used only once CloudManager is initialized; before that,
                // startLink has not run.
                if (CloudManager.getInstance().isInitialized()) {
                    DingDongApi.getInstance().setIDDLinkCallback(null);
                    DingDongApi.getInstance().stopLink();
                } else {
                    Logger.debug("BindDeviceService", "未初始化");
                }
            }
        }

        scannedWifis.clear();
        successDevices.clear();
        failedDevices.clear();

    }

    @Override
    public void onScanResult(List<WiFiScanModel> scanModelList, WifiScanFilter filter) {
        // Empty scans and scans without a filter are ignored, so they do not wipe the previous
        // device list.
        if (filter == null || scanModelList == null || scanModelList.size() <= 0) {
            return;
        }

        // The size before this scan, used below to tell whether the filtered set grew.
        int lastSize = scannedWifis.size();

        scannedWifis.clear();
        for (Iterator<WiFiScanModel> iterator = scanModelList.iterator(); iterator.hasNext(); ) {
            WiFiScanModel wiFiScanModel = iterator.next();

            // Reset mode looks only for the device the filter matches. The first match finishes
            // the session, and non-matches are removed from the caller's list through the
            // iterator.
            if ("reset_wifi".equals(configParams.pass_action)) {
                if (filter.matches(wiFiScanModel)) {
                    if (discoveryReporter != null) {
                        discoveryReporter.uploadStats(this, "isDiscovery", "1", "优品重新联网成功", wiFiScanModel.getFeedid());
                    }
                    bindSucceeded = true;
                    // notifyResetSuccess runs stopConfig, which sets stopped and clears the lists.
                    // Returning right after keeps later entries from being examined once the
                    // session is over.
                    notifyResetSuccess(null);
                    TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceSetup_ConnectNetworkSuccess", "设备添加流程页", "SmartDevice_DeviceSetup");
                    return;
                } else {
                    iterator.remove();
                }
            }

        }

        if (!"reset_wifi".equals(configParams.pass_action)) {

            // Computed on the full scan list before the filtered devices are read.
            boolean hasNewDevices = filter.hasNewDevices(scanModelList);

            scannedWifis.addAll(filter.getFilteredDevices());

            // 设备数没有增加并且没有任何新的设备
            if (scannedWifis.size() <= lastSize && !hasNewDevices) {
                // Example: two devices last time and two filtered now, with none new, skips
                // binding. A third device, or any new one, starts a fresh bind round over all
                // filtered devices.
                return;
            }

            Logger.debug("BindDeviceService", "扫描到的设备数：" + scannedWifis.size());

            SmartConfigBinder binder = SmartConfigBinder.create(discoveryReporter);
            // Each result lands in one list and is rebroadcast at once. With a
            // DirectConfigProcess, the process is started again after every result.
            binder.bind(filter.getFilteredDevices(), new BindCallback() {
                @Override
                public void onSuccess(WiFiScanModel scanModel) {
                    TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceAddFlow_AddDeviceSuccess",
                            "设备添加流程页", "SmartDevice_DeviceAddFlow");
                    if (configProcess instanceof DirectConfigProcess) {
                        configProcess.start();
                    }
                    if (TextUtils.isEmpty(scanModel.getName())) {
                        scanModel.setName(configParams.device_name);
                    }
                    Logger.debug("BindDeviceService", "绑定成功 : " + scanModel.toString());
                    successDevices.add(scanModel);
                    sendBindResult();
                }

                @Override
                public void onFailure(WiFiScanModel scanModel, String message) {
                    TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceAddFlow_AddDeviceFail",
                            "设备添加流程页", scanModel.getBind_status() == 2 ? "0" : "1", "SmartDevice_DeviceAddFlow");
                    if (configProcess instanceof DirectConfigProcess) {
                        configProcess.start();
                    }
                    if (TextUtils.isEmpty(scanModel.getName())) {
                        scanModel.setName(configParams.device_name);
                    }
                    // The binder's message travels with the model in the failure broadcast.
                    scanModel.bind_error_msg = message;
                    failedDevices.add(scanModel);
                    // Besides this log line, bind status 2 is reported to tracking as 0 instead of
                    // 1.
                    if (scanModel.getBind_status() == 2) {
                        Logger.debug("BindDeviceService", "已被其他用户绑定");
                    }
                    sendBindResult();
                }
            });
        }
    }

    @Override
    public void onWifiList(List<WifiScanResult> scanResults) {
    }

    @Override
    public int onMultiApFound(List<String> ssidList) {
        return 0;
    }

    @Override
    public void onBindSuccess(String boxId) {
        if ("reset_wifi".equals(configParams.pass_action)) {
            // Only the box this reset targets counts, and only once. equals is called on
            // configParams.feedid, so reset mode needs it set.
            if (configParams.feedid.equals(boxId) && !bindSucceeded) {
                if (discoveryReporter != null) {
                    discoveryReporter.uploadStats(this, "isDiscovery", "1", "音箱 " + boxId + " 重新联网成功", "0");
                }
                bindSucceeded = true;
                notifyResetSuccess(boxId);
                TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceSetup_ConnectNetworkSuccess", "设备添加流程页", "SmartDevice_DeviceSetup");
            }
        } else {
            Logger.debug("BindDeviceService", "box id = " + boxId);
            TrackUtil.sendClick(BindDeviceService.this, "SmartDevice_DeviceAddFlow_AddDeviceSuccess",
                    "设备添加流程页", "SmartDevice_DeviceAddFlow");
            // The box id fills both feedid and mac. contains relies on WiFiScanModel.equals to
            // stop a repeated callback for the same box from adding or uploading twice.
            WiFiScanModel scanModel = new WiFiScanModel();
            scanModel.isDingDong = true;
            scanModel.setFeedid(boxId);
            scanModel.setMac(boxId);
            scanModel.setName("叮咚智能音箱");
            if (!successDevices.contains(scanModel)) {
                if (discoveryReporter != null) {
                    discoveryReporter.uploadStats(this, "isBind", "1", "音箱 " + boxId + " 绑定成功", "0");
                }
                successDevices.add(scanModel);
                sendBindResult();
            }
        }
    }

    @Override
    public void onBindFailed(int i, String s) {
        Logger.debug("BindDeviceService", "叮咚智能音箱 onBindFailed: " + s);
        if ("reset_wifi".equals(configParams.pass_action)) {
            // Clearing the flag lets the timeout track a network failure again.
            bindSucceeded = false;
        }
    }

    private void sendBindResult() {
        // Dropped once stopped, so bind callbacks arriving after a timeout or stop do not reach
        // the screen.
        if (!stopped) {
            Intent intent = new Intent("com.jd.smart.action.bind_result");
            intent.putParcelableArrayListExtra("success", successDevices);
            intent.putParcelableArrayListExtra("error", failedDevices);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void sendTimerBroadcast(long time, int successCount, int failCount) {
        Intent intent = new Intent("com.jd.smart.action.timer");
        intent.putExtra("time", time);
        intent.putExtra("successCount", successCount);
        intent.putExtra("failCount", failCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes false, so destroying the service never uploads a timeout record.
        stopConfig(false);
    }

    private void notifyResetSuccess(String boxId) {
        Logger.debug("BindDeviceService", "设备重置成功,发送广播");
        // Stops first, with bindSucceeded already true, so the timer is gone and no timeout record
        // is uploaded. boxId is null on the scan path, which the receiver reads as no speaker to
        // select.
        stopConfig(true);
        Intent intent = new Intent("com.jd.smart.action.reset_net_success");
        intent.putExtra("audio_id", boxId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
