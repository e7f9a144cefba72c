/*
 * Drives a device-list screen: start() launches the background device service, requests the device
 * list and message count over HTTP, registers a local broadcast receiver and adds a cloud
 * callback. After the list loads, devices with an audio_uuid have their connection state queried
 * through the cloud API, and devices with a feed_id are subscribed to snapshots through
 * DeviceService. State updates come back two ways: through the callback, keyed by audio_uuid, and
 * through broadcasts carrying stream snapshots, keyed by feed_id. Both change the DeviceModel
 * objects held by the view in place. release() removes the receiver and the callback again.
 */
package com.jd.lib.link.home.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.device_details.activity.DeviceDetailActivity;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.home.view.DeviceListView;
import com.jd.lib.link.home.model.DeviceModel;
import com.jd.lib.link.home.model.Stream;
import com.jd.lib.link.service.devicesocket_service.DeviceService;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.BaseDeviceController;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.CollectionUtils;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.view.ToastUtil;
import com.solvirio.dingdong.ai.DingDongApi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePresenter {

    public final String tag = "HomePresenter";
    private DeviceListView view;
    private Activity activity;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Last state reported per audio_uuid, stored as the string form of the int value. Only
     * DingDongCallback writes it, and applyOnlineState reads it, so a list reloaded later keeps
     * states reported before the reload.
     */
    private HashMap<String, String> onlineStates = new HashMap<>();

    public HomePresenter(DeviceListView view, Activity activity) {
        this.view = view;
        this.activity = activity;
        // Created once here so that start(), registerCloudCallback() and release() all add and
        // remove the same instance.
        callback = new DingDongCallback();
    }

    private BaseDeviceController callback;

    public void loadDevices() {
        // Sends an empty body. isCancelled ties the request to the activity: it returns true once
        // the activity is finishing.
        HttpClient.request(ApiUrls.DEVICE_LIST, "", new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String str, Throwable throwable) {
                view.showError(activity.getResources().getString(R.string.net_error));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                view.showEmptyView();
            }

            @Override
            public void onStart() {
                super.onStart();
                view.hideLoading();
            }

            @Override
            public void onSuccess(int i, Headers headers, String s) {
                if (ResponseUtils.isSuccess(activity, s)) {
                    Gson gson = new Gson();
                    try {
                        // getString throws JSONException when "result" is absent. The catch below
                        // then only logs it, and the view gets no list.
                        String result = new JSONObject(s).getString("result");
                        // When "result" has no device_list array, optJSONArray returns null and
                        // "[]" is parsed instead, so models becomes an empty list rather than
                        // null. For example, result {"device_list":null} gives an empty list.
                        String deviceList = new JSONObject(result).optJSONArray("device_list") == null ? "[]" : new JSONObject(result).optJSONArray("device_list").toString();
                        Type type = new TypeToken<ArrayList<DeviceModel>>() {}.getType();
                        List<DeviceModel> models = gson.fromJson(deviceList, type);
                        // Cached states are applied before the list reaches the view, so the view
                        // never holds the stale states from the response.
                        applyOnlineState(models);
                        view.setDeviceList(models);

                        // Both calls read the list back through view.getDeviceList(), so they must
                        // run after setDeviceList.
                        registerCloudCallback();

                        subscribeSnapshots();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });
    }

    private void applyOnlineState(List<DeviceModel> models) {
        if (models != null && models.size() > 0) {
            for (DeviceModel deviceModel : models) {
                // A device with an audio_uuid but no cached entry keeps the state the list gave.
                if (!TextUtils.isEmpty(deviceModel.getAudio_uuid()) && onlineStates.get(deviceModel.getAudio_uuid()) != null) {
                    deviceModel.setOnline_state(onlineStates.get(deviceModel.getAudio_uuid()));
                }
            }
        }
    }

    public void startDeviceService(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, DeviceService.class);
        intent.setAction("open_service");
        activity.startService(intent);
    }

    public void openDeviceDetail(DeviceModel deviceModel) {
        view.showLoading();
        // Type 2 devices are identified by audio_uuid and all other types by feed_id, the same
        // split notifyDeviceType uses.
        String id = deviceModel.getType() == 2 ? deviceModel.getAudio_uuid() : deviceModel.getFeed_id();
        DeviceDetailActivity.start((BaseActivity) activity, id, deviceModel.getType(), 20);
    }

    /**
     * Returns true when at least one listed device has a non-empty audio_uuid. Returns false for a
     * null or empty list, and also when no device has an audio_uuid; in that case nothing is
     * registered.
     */
    public boolean registerCloudCallback() {
        List<DeviceModel> list = view.getDeviceList();
        if (list != null && list.size() > 0) {
            boolean audioDevice = false;
            for (DeviceModel model : list) {
                if (!TextUtils.isEmpty(model.getAudio_uuid())) {
                    audioDevice = true;
                    break;
                }
            }
            if (audioDevice) {
                // 注册叮咚回调
                Logger.debug(tag, "addCloudCallback");

                // Adding the callback and querying states are handed to CloudManager.init as a
                // Runnable. The application context is passed rather than the activity.
                CloudManager.getInstance().init(activity.getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        DingDongApi.getInstance().addCloudCallback(callback);
                        queryConnectionStates();
                    }
                });
            }
            return audioDevice;
        }

        return false;
    }

    /**
     * Undoes what start() and registerCloudCallback() register. It does not stop DeviceService;
     * stopService() does that.
     */
    public void release() {
        unregisterReceiver();

        DingDongApi.getInstance().removeIDDCloudCallback(callback);
    }

    /**
     * The service is started before the list request, so it is already running when
     * subscribeSnapshots later sends it the feed ids. The callback is added here directly, without
     * waiting for CloudManager.init.
     */
    public void start() {
        startDeviceService(activity);
        loadDevices();
        checkHasMessages();
        registerReceiver();
        DingDongApi.getInstance().addCloudCallback(callback);
    }

    /**
     * Maps "0" to offline and "1", "2" or "3" to online, prefixed with the device word. For
     * example, "2" gives "设备在线". Any other value, including null, returns the empty string with no
     * prefix.
     */
    public static String getStatusText(String status) {
        String deviceStatus = "";
        if ("0".equals(status)) {
            deviceStatus = "离线";
        } else if ("1".equals(status)) {
            deviceStatus = "在线";
        } else if ("2".equals(status)) {
            deviceStatus = "在线";
        } else if ("3".equals(status)) {
            deviceStatus = "在线";
        }
        if (!TextUtils.isEmpty(deviceStatus)) {
            deviceStatus = "设备" + deviceStatus;
        }
        return deviceStatus;
    }

    /**
     * Returns a new list that is never null. It is empty when the view has no devices or none has
     * a feed_id.
     */
    private ArrayList<String> collectFeedIds() {
        List<DeviceModel> list = view.getDeviceList();
        ArrayList<String> feedIds = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (DeviceModel model : list) {
                if (!TextUtils.isEmpty(model.getFeed_id())) {
                    feedIds.add(model.getFeed_id());
                }
            }
        }
        return feedIds;
    }


    /**
     * Sends the ids to DeviceService as an ArrayList extra under action batch_sub_snapshot. No
     * intent is sent when the list is empty. The receiver calls this again when the socket-ready
     * broadcast arrives.
     */
    private void subscribeSnapshots() {
        ArrayList<String> feedIds = collectFeedIds();
        if (feedIds != null && !feedIds.isEmpty()) {
            Intent intent = new Intent();
            intent.setClass(activity, DeviceService.class);
            intent.setAction("batch_sub_snapshot");
            intent.putExtra("feed_id_list", feedIds);
            activity.startService(intent);
        }
    }

    public void checkHasMessages() {
        HttpClient.request(ApiUrls.MESSAGE_COUNT, "", new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onSuccess(int i, Headers headers, String s) {
                if (ResponseUtils.isSuccess(activity, s)) {
                    Gson gson = new Gson();
                    try {
                        String result = new JSONObject(s).getString("result");
                        // optInt yields 0 when count is missing, so a response without a count
                        // calls setRefreshing(false).
                        int count = new JSONObject(result).optInt("count");
                        view.setRefreshing(count > 0);
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String str, Throwable throwable) {

            }
        });
    }

    public void setPower(final DeviceModel model) {
        JSONObject jsonObject = new JSONObject();
        try {
            // feed_id must parse as a decimal long. A non-numeric value throws
            // NumberFormatException, which the JSONException catch does not handle, so it reaches
            // the caller before any request is sent.
            jsonObject.put("feed_id", Long.parseLong(model.getFeed_id()));
            jsonObject.put("stream_id", "power");
        } catch (JSONException e) {
            Logger.error(e);
        }
        HttpClient.request(ApiUrls.CONTROL_DEVICE, jsonObject.toString(), new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onSuccess(int i, Headers headers, String s) {
                if (ResponseUtils.isSuccess(activity, s)) {
                    try {
                        JSONObject resultObject = new JSONObject(s).optJSONObject("result");
                        if (resultObject != null) {
                            // snapshot is a JSON string holding an array of objects. Each object
                            // is read as a map with stream_id and current_value keys. A successful
                            // control call marks the device online by passing "1".
                            String snapshot = resultObject.optString("snapshot");
                            if (!TextUtils.isEmpty(snapshot)) {
                                Gson gson = new Gson();
                                List<HashMap<String, String>> list = gson.fromJson(snapshot, new TypeToken<List<HashMap<String, String>>>() {}.getType());
                                String feed_id = resultObject.optString("feed_id");
                                applySnapshot(feed_id, list, "1");
                                view.showLoading();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String str, Throwable throwable) {
                try {
                    ToastUtil.showRes(activity, R.string.net_error, 0).release();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                view.showProgress();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                view.hideProgress();
            }
        });
    }

    /**
     * Called after cloud init, from onConnected and on the connected broadcast. When the list is
     * non-empty, the query is sent even if no device has an audio_uuid, in which case the list of
     * ids is empty.
     */
    private void queryConnectionStates() {
        List<DeviceModel> list = view.getDeviceList();
        if (list != null && list.size() > 0) {
            ArrayList<String> states = new ArrayList<>();
            for (DeviceModel model : list) {
                if (!TextUtils.isEmpty(model.getAudio_uuid())) {
                    Logger.debug(tag, "put = " + model.getAudio_uuid());
                    states.add(model.getAudio_uuid());
                }
            }

            DingDongApi.getInstance().queryDstConnState(states);
        }
    }

    private void updateOnlineState(String audio_uuid, int value) {
        List<DeviceModel> list = view.getDeviceList();
        if (list != null && list.size() > 0) {
            // The lookup uses list.indexOf with a probe that carries only audio_uuid, so it
            // depends on how DeviceModel.equals compares. Only the first match is updated; for
            // example, value 1 sets online_state to "1".
            DeviceModel deviceModel = new DeviceModel();
            deviceModel.setAudio_uuid(audio_uuid);
            int index = list.indexOf(deviceModel);
            if (index != -1) {
                list.get(index).setOnline_state(value + "");
                view.showLoading();
            }
        }
    }

    /**
     * Listens on the local broadcast manager for the four actions registered in registerReceiver.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("batch_sub_snapshot".equals(action)) {
                // The batch subscription result is only logged.
                String message = intent.getStringExtra("batch_sub_snapshot");
                Logger.debug(tag, "batch_sub_snapshot --> message = " + message);

            } else if ("message_ACTION".equals(action)) {
                String message = intent.getStringExtra("snapshot");
                Logger.debug(tag, "snapshot --> message = " + message);
                try {
                    // The expected shape is {"body":{"feed_id":...,
                    // "data":{"result":{"status":..., "streams":"[...]"}}}}. A missing body, data
                    // or result causes a NullPointerException, which the catch below absorbs. A
                    // missing status defaults to "0".
                    JSONObject json = new JSONObject(message);
                    JSONObject bodyObj = json.optJSONObject("body");

                    String feed_id = bodyObj.optString("feed_id");
                    JSONObject result = bodyObj.optJSONObject("data").optJSONObject("result");

                    String online_state = result.optString("status", "0");
                    String snap_shot = result.optString("streams");

                    Gson gson = new Gson();
                    List<HashMap<String, String>> list = gson.fromJson(snap_shot, new TypeToken<List<HashMap<String, String>>>() {}.getType());

                    applySnapshot(feed_id, list, online_state);
                    view.showLoading();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.jd.smart.action.on_socket_ready".equals(action)) {
                // The socket is ready again, so the current feed ids are re-subscribed.
                subscribeSnapshots();

            } else if ("com.jd.smart.dingdong.connected".equals(action)) {
                Logger.debug(tag, "com.jd.smart.dingdong.connected");
                queryConnectionStates();

            }
        }
    };

    private void registerReceiver() {
        // The manager is obtained lazily and kept in the field. unregisterReceiver uses the same
        // field, so it does nothing if register was never called.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("batch_sub_snapshot");
        intentFilter.addAction("message_ACTION");
        intentFilter.addAction("com.jd.smart.action.on_socket_ready");
        intentFilter.addAction("com.jd.smart.dingdong.connected");

        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Only models with a non-empty snapshot and a matching feed_id are touched. For each of their
     * streams, the first map with the same stream_id sets the value, and streams absent from the
     * maps keep their old value. For example, stream "power" and map {stream_id:"power",
     * current_value:"1"} set the value to "1". feed_id and list must be non-null here.
     */
    private void applySnapshot(String feed_id, List<HashMap<String, String>> list, String online_state) {
        List<DeviceModel> models = view.getDeviceList();
        for (DeviceModel model : models) {
            if (!CollectionUtils.isEmpty(model.getSnap_shot())) {
                if (feed_id.equals(model.getFeed_id())) {
                    for (Stream stream : model.getSnap_shot()) {
                        for (HashMap<String, String> map : list) {
                            if (stream.getStream_id().equals(map.get("stream_id"))) {
                                stream.setValue(map.get("current_value"));
                                break;
                            }
                        }
                    }
                    // The online state is set only on models that passed both checks above, so a
                    // device with an empty snapshot keeps its state.
                    model.setOnline_state(online_state);
                }
            }
        }
    }

    /**
     * Both state events update the live list and then the cache, so a reload afterwards keeps the
     * reported value.
     */
    private class DingDongCallback extends BaseDeviceController {
        @Override
        public void onInitResult(int code, String reason) {
            Logger.debug(tag, "onInitResult " + code);
        }

        @Override
        public void onConnected() {
            Logger.debug(tag, "onConnected ");
            queryConnectionStates();
        }

        @Override
        public void onDisconnected() {
            Logger.debug(tag, "onDisconnected");
        }

        @Override
        public void onStateChange(String audioId, int value) {
            Logger.debug(tag, "onStateChange : " + audioId + "  " + value);
            updateOnlineState(audioId, value);
            onlineStates.put(audioId, value + "");
        }

        @Override
        public void onQueryVboxState(String audioId, int value) {
            Logger.debug(tag, "onQueryVboxState : " + audioId + "  " + value);
            updateOnlineState(audioId, value);
            onlineStates.put(audioId, value + "");
        }
    }

    /**
     * Stops DeviceService, which start() launched. Nothing in release() does this.
     */
    public void stopService() {
        stopDeviceService(activity);
    }

    private static void stopDeviceService(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, DeviceService.class);
        activity.stopService(intent);
    }

    /**
     * Static, so it needs only the calling activity. For type 2 the identity is sent as
     * audio_uuid; otherwise it is parsed as a long feed_id. For example, (1, "123") posts
     * {"feed_id":123,"type":1}. A non-numeric identity throws NumberFormatException before the
     * request.
     */
    public static void notifyDeviceType(int type, String identity, final BaseActivity activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (type == 2) {
                jsonObject.put("audio_uuid", identity);
            } else {
                jsonObject.put("feed_id", Long.parseLong(identity));
            }
            jsonObject.put("type", type);
        } catch (JSONException e) {
            Logger.error(e);
        }
        HttpClient.request(ApiUrls.REPORT_DEVICE_TYPE, jsonObject.toString(), new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String str, Throwable throwable) {
                ToastUtil.showRes(activity, R.string.net_error, 0).release();
            }

            @Override
            public void onSuccess(int i, Headers headers, String s) {
                // A successful response is only logged; nothing on screen changes.
                if (ResponseUtils.isSuccessResponse(activity, s, false)) {
                    Logger.log(s);
                }
            }
        });
    }

    /**
     * Only triggers the sync on the server. On success the response is logged and the list is not
     * reloaded here; on failure a network-error toast is shown.
     */
    public void syncDevices() {
        HttpClient.request(ApiUrls.SYNC_DEVICES, "", new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String state, Throwable throwable) {
                ToastUtil.showRes(activity, R.string.net_error, 0).release();
            }

            @Override
            public void onSuccess(int i, Headers headers, String s) {
                if (ResponseUtils.isSuccessResponse(activity, s, false)) {
                    Logger.debug(tag, s);
                }
            }
        });
    }
}
