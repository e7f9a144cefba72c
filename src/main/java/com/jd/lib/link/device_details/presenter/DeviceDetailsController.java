/*
 * Drives the device detail screen. handleDeviceType chooses one of two HTTP lookups: a speaker
 * detail (type 2), which also connects the cloud speaker SDK, or a generic feed detail that is
 * parsed into Result, cached to disk and shown. The host view supplies the activity, title
 * buttons, WebView and device model. The controller fills the title buttons from defaults or from
 * an H5 header, and relays socket snapshots and speaker messages into the WebView.
 * registerReceiver and unregisterReceiver pair up around the screen's active period, and release
 * removes the speaker callback and destroys the WebView.
 */
package com.jd.lib.link.device_details.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.google.gson.Gson;
import com.jd.lib.link.common.jsbridge.Html5Adapter;
import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.device_details.model.Result;
import com.jd.lib.link.device_details.view.DeviceDetailView;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.service.devicesocket_service.DeviceService;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.AppVersionUtils;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.FileUtils;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.view.HtmlTitleButton;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;
import com.solvirio.dingdong.ai.DingDongApi;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 设备详情的业务逻辑
 */

public class DeviceDetailsController {

    /**
     * Supplies the activity, buttons, WebView and device model that every method here reads or
     * updates.
     */
    private DeviceDetailView host;
    /**
     * Created only in initDingDong, so it stays null for non-speaker devices, and the add/remove
     * guards in registerReceiver, unregisterReceiver and release then do nothing.
     */
    private DingdongListener dingDongCallback;
    /**
     * Set only on the speaker path. onDingDongMessage drops any message whose vboxid differs from
     * it, so while this is null every message is dropped.
     */
    private String vboxId;
    private String deviceName;
    private MessageReceiver receiver;
    /**
     * Type taken from the parsed feed Result, not the handleDeviceType argument. It stays 0 for
     * speaker devices and decides whether updateTitleButtons shows button4.
     */
    private int deviceType;

    public DeviceDetailsController(DeviceDetailView host) {
        this.host = host;
    }

    /**
     * The listener is created at once but registered only inside the connect Runnable, after the
     * connection is up. The ID list holds just this speaker, so the state query and the selection
     * both target it alone.
     */
    private void initDingDong(final String vboxId) {
        dingDongCallback = new DingdongListener(this);

        CloudManager.getInstance().connect(host.getActivity().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // 查询连接状态，并选中音箱
                ArrayList<String> vboxIds = new ArrayList<>();
                vboxIds.add(vboxId); // 需要查询的音箱id列表
                DingDongApi.getInstance().queryDstConnState(vboxIds);
                DingDongApi.getInstance().selectVbox(vboxId);
                DingDongApi.getInstance().addCloudCallback(dingDongCallback);
            }
        });
    }

    /**
     * 根据类型进行处理
     */
    public void handleDeviceType(int deviceType, String feedId) {
        // The parameter shadows the field. Type 2 routes to the speaker path and stores feedId as
        // vboxId; any other value goes to the feed lookup. The deviceType field is not set here.
        if (deviceType == 2) {
            vboxId = feedId;
            initDingDong(feedId);
            fetchAudioDetail(feedId);
        } else {
            fetchFeedDetail(feedId);
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 获取音频设备信息
     */
    private void fetchAudioDetail(String audio_uuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("audio_uuid", audio_uuid);
        // Loading is shown on start and hidden on finish. Responses that arrive once the activity
        // is finishing are treated as cancelled.
        HttpClient.request(ApiUrls.AUDIO_DETAIL, params, new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return host.getActivity().isFinishing();
            }

            @Override
            public void onStart() {
                super.onStart();
                host.showLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                host.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable e) {
                host.onError(responseString, e);
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                // A non-success code passes the raw body to the host as an error. On success,
                // result fields missing from the JSON come back from optString as empty strings.
                if (ResponseUtils.isSuccess(host.getActivity(), responseString)) {
                    try {
                        JSONObject jb = new JSONObject(responseString);
                        JSONObject result = jb.optJSONObject("result");
                        String h5Url = result.optString("h5Url");
                        // Kept for getDeviceName; only this speaker path sets it.
                        deviceName = result.optString("device_name");

                        String audio_model = result.optString("audio_model");
                        String device_image = result.optString("device_image");

                        host.showStatus(h5Url, deviceName, audio_model, device_image);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        host.onError(responseString, null);
                    }
                } else {
                    host.onError(responseString, null);
                }
            }
        });
    }

    /**
     * 获取非音频类设备信息
     */
    private void fetchFeedDetail(final String feedId) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", feedId);
        HttpClient.request(ApiUrls.FEED_DETAIL, params, new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return host.getActivity().isFinishing();
            }

            @Override
            public void onStart() {
                super.onStart();
                host.showLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                host.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable e) {
                host.onError(responseString, e);
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                // Code 5004 is checked before the success test. A one-button dialog shows the
                // server message, and confirming it closes the activity, so neither a detail nor
                // an error reaches the host.
                if ("5004".equals(ResponseUtils.getCode(host.getActivity(), responseString))) {
                    String errorMsg = ResponseUtils.getMessage(host.getActivity(), responseString);
                    final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle5(host.getActivity(), "提示", errorMsg, "确定");
                    dialog.setOnLeftButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            host.getActivity().finish();
                        }
                    });
                    dialog.show();
                    return;
                }
                if (ResponseUtils.isSuccess(host.getActivity(), responseString)) {
                    try {
                        JSONObject jb = new JSONObject(responseString);
                        // The result object is read back as text and mapped by Gson. cacheResult
                        // runs before showDevice, so if writing the cache throws, the catch
                        // reports an error and the device is never shown.
                        String result = jb.optString("result");
                        Result detail = new Gson().fromJson(result, Result.class);
                        cacheResult(detail, feedId); // 将非音箱设备的详情缓存下来
                        deviceType = detail.getType();
                        host.showDevice(responseString, detail);
                    } catch (Exception e) {
                        e.printStackTrace();
                        host.onError(responseString, null);
                    }
                } else {
                    host.onError(responseString, null);
                }
            }
        });
    }

    private void cacheResult(Result detail, String feedId) throws IOException {
        // Writes the detail under cache/logs in a file whose name is the hash of
        // pin_feedId_FEED_DETAIL, giving each user and device its own entry. An IOException from
        // the write goes to the caller.
        String pathStr = host.getActivity().getCacheDir().getPath();
        File destDir = new File(pathStr, "logs");
        String fileName = DeviceKeyProvider.getPin() + "_" + feedId + "_" + ApiUrls.FEED_DETAIL;

        destDir.mkdirs();
        JSONObject info = null;

        try {

            // The Result is serialized back to JSON, and an appinfo object with the app version
            // name and code is added before encoding.
            info = new JSONObject(new Gson().toJson(detail));
            JSONObject appinfo = new JSONObject();
            appinfo.put("version_name", AppVersionUtils.getVersionName());
            appinfo.put("version_code", AppVersionUtils.getVersionCode());
            info.put("appinfo", appinfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored as Base64 of the UTF-8 JSON text with default flags, which wraps the output into
        // lines.
        String dest = Base64.encodeToString(info.toString().getBytes("UTF-8"), Base64.DEFAULT);

        // 将 device_detail 信息存入缓存
        String path = destDir.getAbsolutePath() + File.separator + HashUtils.hash(fileName);
        FileUtils.writeFile(dest, path);
    }

    /**
     * 家居中控：非音箱默认只显示返回和更多设置键
     */
    public void updateTitleButtons() {

        // 先将所有按钮隐藏
        for (Map.Entry<String, HtmlTitleButton> entry : host.getButtons().entrySet()) {
            // Tags are cleared so that a hidden button keeps no callback name from an earlier H5
            // header.
            entry.getValue().setTag(null);
            entry.getValue().setVisibility(View.GONE);
        }

        if (host.getButtons().get("button1") != null) {
            host.getButtons().get("button1").setVisibility(View.VISIBLE);
            host.getButtons().get("button1").setImage("drawable_back");
        }

        if (host.getButtons().get("button2") != null) {
            host.getButtons().get("button2").setVisibility(View.GONE);
        }


        if (host.getButtons().get("button3") != null) {
            host.getButtons().get("button3").setVisibility(View.GONE);
        }
        // The early return for type 3 leaves button4 hidden from the loop above. Because this is
        // the last step, nothing else is skipped.
        if (host.getButtons().get("button4") != null) {
            // 类型为 3 的设备不显示更多设置键
            if (deviceType == 3) {
                return;
            }
            host.getButtons().get("button4").setVisibility(View.VISIBLE);
            host.getButtons().get("button4").setImage("drawable_setting");
        }
    }

    /**
     * 过滤非法的按钮
     */
    public void updateButtons(JSONObject buttonHeader) {
        if (buttonHeader == null) {
            // 如果没有按钮，默认只显示返回和更多设置键
            updateTitleButtons();
            return;
        }

        // what, display and callBackName are parallel arrays read at the same index, and numbers
        // is optional. Example: what [button2], display [drawable_share] and callBackName [share]
        // show button2 with that image and the tag share.
        JSONArray what = buttonHeader.optJSONArray("what");
        JSONArray display = buttonHeader.optJSONArray("display");
        JSONArray callBackNames = buttonHeader.optJSONArray("callBackName");
        JSONArray numbers = buttonHeader.optJSONArray("numbers");

        if (!(what != null && what.length() > 0 && display != null && display.length() > 0 && callBackNames != null && callBackNames.length() > 0)) {
            // 如果设备的任何一个字段出错,显示默认按钮：返回与更多设置
            updateTitleButtons();
            return;
        }

        // Once the header passes the check, all buttons start hidden and untagged, so only names
        // listed in what become visible. Names with no matching button are ignored.
        for (Map.Entry<String, HtmlTitleButton> entry : host.getButtons().entrySet()) {
            entry.getValue().setTag(null);
            entry.getValue().setVisibility(View.GONE);
        }

        // what sets the loop length. If display or callBackName is shorter, optString yields an
        // empty string for the missing entries, giving an empty text label or an empty tag.
        for (int i = 0; i < what.length(); i++) {
            String button = what.optString(i);
            HtmlTitleButton buttonView = host.getButtons().get(button);
            String image = display.optString(i);
            String callBackName = callBackNames.optString(i);

            if (buttonView != null) {
                buttonView.setVisibility(View.VISIBLE);

                if (numbers != null) {
                    buttonView.setNum(numbers.optString(i));
                } else {
                    buttonView.setNum("");
                }
                buttonView.setTag(callBackName);

                // Values starting with drawable or http are treated as images; anything else
                // becomes the button text.
                if (image.startsWith("drawable") || image.startsWith("http")) {
                    buttonView.setImage(image);
                } else {
                    buttonView.setText(image);
                }
            }
        }
    }

    /**
     * 根据 h5 传入的参数更新标题栏
     */
    public void updateHeader(String params) {
        Logger.debug("GAO", "main h5 handler: " + params);
        try {
            // Keys are applied in order. getBoolean on a non-boolean value throws JSONException,
            // which is caught below, so the remaining keys are skipped.
            JSONObject js = new JSONObject(params);
            if (js.has("showBack")) {
                if (js.getBoolean("showBack")) {
                    host.getButtons().get("button1").setImage("drawable_back");
                }
                host.getButtons().get("button1").setImageViewVisibility(js.getBoolean("showBack") ? View.VISIBLE : View.GONE);
            }
            if (js.has("showMore")) {
                host.getButtons().get("button4").setImage("drawable_setting");
                host.getButtons().get("button4").setImageViewVisibility(js.getBoolean("showMore") ? View.VISIBLE : View.GONE);
            }
            if (js.has("showOnline")) {
                // showOnline true marks the device offline here: the description reads 设备不在线 and
                // the status becomes 0. False clears the text and sets the status to 1.
                host.getDescView().setText(js.optBoolean("showOnline") ? "设备不在线" : "");
                if (host.getDevice() != null) {
                    host.getDevice().setStatus(js.getBoolean("showOnline") ? "0" : "1");
                }
            }
            if (js.has("titletext")) {
                if (!TextUtils.isEmpty(js.optString("titletext"))) {
                    String temp = js.optString("titletext");
                    // Titles longer than 10 characters are cut to their first 10 plus "...", so a
                    // 12-character title keeps characters 1 to 10 and gains the ellipsis. An empty
                    // titletext falls back to the device name under the same rule.
                    if (temp.length() > 10) {
                        temp = temp.substring(0, 10) + "...";
                    }
                    host.getTitleView().setText(temp);
                } else {
                    if (host.getDevice() != null) {
                        String temp = host.getDevice().getDevice_name();
                        if (temp.length() > 10) {
                            temp = temp.substring(0, 10) + "...";
                        }
                        host.getTitleView().setText(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送订阅快照请求
     */
    public void sendSnapshotRequest(String feedId) {
        // Asks DeviceService to subscribe to snapshots for this feed with the sub_snapshot action.
        // Replies come back as local broadcasts handled by MessageReceiver.
        Intent intent = new Intent();
        intent.setClass(host.getActivity(), DeviceService.class);
        intent.setAction("sub_snapshot");
        intent.putExtra("feed_id", feedId);
        host.getActivity().startService(intent);
    }

    /**
     * 初始化 BroadcastReceiver
     */
    public void registerReceiver(final String feedId) {
        // The speaker callback is added here only when the cloud connection is already up.
        // Otherwise the connect Runnable in initDingDong adds it.
        if (dingDongCallback != null && CloudManager.getInstance().isConnected()) {
            DingDongApi.getInstance().addCloudCallback(dingDongCallback);
        }

        /**
         * 初始化 广播接收器
         */
        IntentFilter filter = new IntentFilter();
        // message_ACTION carries snapshots, init_msg carries the subscription reply, and
        // on_socket_ready triggers a fresh snapshot subscription.
        filter.addAction("message_ACTION");
        filter.addAction("init_msg");
        filter.addAction("com.jd.smart.action.on_socket_ready");

        // The receiver is created once, so the feedId from the first call stays in effect for
        // later calls. The same instance is unregistered in unregisterReceiver.
        if (receiver == null) {
            receiver = new MessageReceiver(this, feedId);
        }
        LocalBroadcastManager.getInstance(host.getActivity()).registerReceiver(receiver, filter);
    }

    /**
     * 移除云端回调并注销广播接收器
     */
    public void unregisterReceiver() {

        if (dingDongCallback != null && CloudManager.getInstance().isConnected()) {
            DingDongApi.getInstance().removeIDDCloudCallback(dingDongCallback);
        }

        // 取消广播接收器
        if (receiver != null) {
            // The receiver field is kept after unregistering, so a later registerReceiver reuses
            // the same instance.
            LocalBroadcastManager.getInstance(host.getActivity()).unregisterReceiver(receiver);
        }
    }

    /**
     * 处理云喇叭相关消息
     */
    public void onDingDongMessage(String msg) {
        Logger.debug("onReceiveDingDongMessage", msg);
        try {
            JSONObject jb = new JSONObject(msg);
            // Messages for other speakers are ignored. This check runs only when the message
            // parses; if parsing fails, the catch lets control fall through to the H5 push below.
            if (!jb.optString("vboxid").equals(vboxId)) {
                return;
            }

            String pathStr = host.getActivity().getCacheDir().getPath();
            File destDir = new File(pathStr, "logs");
            // The name pin_vboxid is the same one DeviceSettingPresenter.onResetResult deletes
            // after a speaker reset. Every message for the same user and speaker is therefore
            // written to one path.
            String fileName = DeviceKeyProvider.getPin() + "_" + jb.optString("vboxid");
            destDir.mkdirs();
            File logFile = new File(destDir, HashUtils.hash(fileName));

            // 将消息存入缓存
            FileUtils.writeFile(Base64.encodeToString(msg.getBytes("UTF-8"), Base64.DEFAULT), logFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 向 h5 推送云喇叭相关事件
        Html5Adapter adapter = (Html5Adapter) host.getWebView().getTag();
        if (adapter != null && adapter.isHandlerRegistered("receiveDingDongDetail") && adapter
                .getWebViewBridge() != null && !adapter.paused) {
            adapter.getWebViewBridge().callHandler("receiveDingDongDetail", msg);
        }
    }

    /**
     * 移除云端回调并销毁 WebView
     */
    public void release() {
        // The cloud callback is removed before the WebView is torn down, and child views are
        // removed before destroy is called.
        if (dingDongCallback != null && CloudManager.getInstance().isConnected()) {
            DingDongApi.getInstance().removeIDDCloudCallback(dingDongCallback);
        }

        if (host.getWebView() != null) {
            host.getWebView().removeAllViews();
            host.getWebView().destroy();
        }
    }

    /**
     * 将消息转换为可直接作为 JS 参数的 JSON 字面量
     */
    private static String toJsArgument(String msg) throws JSONException {
        Object value = new JSONTokener(msg).nextValue();
        String literal = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        return literal.replace("%", "\\u0025");
    }

    /**
     * Holds the controller weakly so the registered receiver does not keep it alive; every event
     * is dropped once the controller is gone. feedId restricts snapshot handling to this device.
     */
    private static class MessageReceiver extends BroadcastReceiver {
        private String feedId;
        WeakReference<DeviceDetailsController> controller;

        public MessageReceiver(DeviceDetailsController controller, String feedId) {
            this.feedId = feedId;
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (controller.get() == null) {
                return;
            }

            // A snapshot for another feed returns early. For this feed, the result status updates
            // the device model and the offline text (status 0 shows 设备不在线). If the JSON fails to
            // parse, the error is logged and the message is still passed to the page.
            if (action.equals("message_ACTION")) {
                String msg = intent.getStringExtra("snapshot");// 接收快照
                try {
                    JSONObject jb = new JSONObject(msg).optJSONObject("body");
                    if (!jb.optString("feed_id").equals(feedId)) {
                        return;
                    }
                    jb = jb.optJSONObject("data");
                    if (jb != null) {
                        jb = jb.optJSONObject("result");
                        if (jb != null && controller.get().host.getDevice() != null) {
                            controller.get().host.getDevice().setStatus(jb.optString("status"));
                            controller.get().host.getDescView().setText("0".equals(jb.optString("status")) ? "设备不在线" : "");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                if (!TextUtils.isEmpty(msg)) {
                    if (controller.get().host.getWebView() != null) {
                        Logger.debug("onReceive", msg);

                        try {
                            // The raw message is handed to the page's global onReceive function as
                            // a JavaScript literal built by toJsArgument.
                            controller.get().host.getWebView().loadUrl("javascript:onReceive(" + toJsArgument(msg) + ");");
                        } catch (Exception e) {
                            Logger.error(e);
                        }

                    }
                }
            } else if (action.equals("init_msg")) {
                // The subscription reply uses the same feed filter. It does not change the device
                // status; it is only forwarded to the page.
                String msg = intent.getStringExtra("sub_snapshot");
                try {
                    JSONObject jb = new JSONObject(msg);
                    jb = jb.optJSONObject("body");
                    if (!jb.optString("feed_id").equals(feedId)) {
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

                if (!TextUtils.isEmpty(msg)) {
                    if (controller.get().host.getWebView() != null) {
                        try {
                            controller.get().host.getWebView().loadUrl("javascript:onReceive(" + toJsArgument(msg) + ");");
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            } else {
                if ("com.jd.smart.action.on_socket_ready".equals(action)) {
                    // 当 socket 回调的时候，进行订阅快照
                    controller.get().sendSnapshotRequest(feedId);
                }
            }
        }
    }
}
