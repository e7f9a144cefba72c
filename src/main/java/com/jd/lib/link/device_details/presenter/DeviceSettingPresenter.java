/*
 * Carries out the more-settings actions for one device described by DeviceSetingParams: unbinding,
 * releasing a shared user's access, resetting a speaker, or rebinding. Each HTTP call reports
 * callback.onRetry at start and callback.onRefresh at finish, and results go out through
 * DeviceDetailActions. The speaker reset goes through the cloud SDK. Its outcome arrives in
 * onResetResult, which deletes the speaker's cached messages before reporting success.
 */
package com.jd.lib.link.device_details.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.activity.BindActivity;
import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.device_details.model.DeviceSetingParams;
import com.jd.lib.link.device_details.view.DeviceDetailActions;
import com.jd.lib.link.home.presenter.HomePresenter;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.BaseDeviceController;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.solvirio.dingdong.ai.DingDongApi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

/**
 * 更多设置业务逻辑层
 */

public class DeviceSettingPresenter extends BaseDeviceController {

    public static final String TAG = HomePresenter.class.getSimpleName();
    private DeviceDetailActions callback;
    private Activity activity;
    DeviceSetingParams params;

    public DeviceSettingPresenter(DeviceDetailActions callback, Activity activity, DeviceSetingParams params) {
        this.callback = callback;
        this.activity = activity;
        this.params = params;
    }

    /**
     * Type 1 unbinds, 2 resets the speaker, and 4 releases shared access and then unbinds; any
     * other type does nothing. The checks are separate ifs, but at most one can match a given
     * type.
     */
    public void dispatchByType() {

        int type = params.getType();

        if (type == 1) {
            unbindDevice(params.getId());
        }

        if (type == 2) {
            resetVbox();
        }

        if (type == 4) {
            releaseUserAuth(params.getId());
        }


    }

    /**
     * 分享设备，使用该接口去掉分享用户的权限
     */
    private void releaseUserAuth(final String id) {
        // As in unbindDevice, an empty id sends nothing.
        if (TextUtils.isEmpty(id)) return;
        Map<String, Object> params = new HashMap<>();
        // A non-numeric id makes Long.parseLong throw NumberFormatException before any request is
        // sent.
        params.put("feed_id", Long.parseLong(id));
        // auth_type 2 and src JD are sent as fixed values.
        params.put("auth_type", 2);
        params.put("src", "JD");
        HttpClient.request(ApiUrls.RELEASE_USER_AUTH, params, new ResponseCallback() {
            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onStart() {
                super.onStart();
                callback.onRetry();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                callback.onRefresh();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable e) {
                Logger.error(e);
                callback.onError(activity.getResources().getString(R.string.net_error));
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                Logger.debug("releaseUserAuth", responseString);
                // Only a successful release goes on to unbind the same id, which starts a second
                // request with its own onRetry/onRefresh pair. A non-success body ends with
                // onRefresh alone.
                if (ResponseUtils.isSuccess(activity, responseString)) {
                    unbindDevice(id);
                }
            }
        });
    }

    /**
     * 重新绑定设备，会传递 type, id, pro_uuid, device_name, product_image, config_type 与 secret_key
     */
    public void bindDevice() {
        int type = params.getType();
        // The activity is cast to BaseActivity for BindActivity.start, so it must be one.
        BindActivity.start(
                (BaseActivity) activity,
                type,
                params.getId(),
                params.getPro_uuid(),
                params.getDevice_name(), params.getProduct_image(), params.getConfig_type(), params.getSecret_key());

    }

    /**
     * 解绑设备
     */
    public void unbindDevice(String id) {
        // An empty id sends nothing and fires no callback. A non-numeric id makes Long.parseLong
        // throw before any request is made.
        if (!TextUtils.isEmpty(id)) {
            Map<String, Object> params = new HashMap<>();
            params.put("feed_id", Long.parseLong(id));
            params.put("force", "1");

            HttpClient.request(ApiUrls.UNBIND_DEVICE, params, new ResponseCallback() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    callback.onRefresh();
                }

                @Override
                public void onStart() {
                    super.onStart();
                    callback.onRetry();
                }

                @Override
                public boolean isCancelled() {
                    return activity.isFinishing();
                }

                @Override
                public void onFailure(int statusCode, Headers headers, String responseString, Throwable e) {
                    callback.onError(activity.getResources().getString(R.string.net_error));
                }

                @Override
                public void onSuccess(int statusCode, Headers headers, String responseString) {
                    Logger.debug("unBind", responseString);
                    // onUnbindSuccess fires only for a success body; otherwise only the onRefresh
                    // from onFinish runs.
                    if (ResponseUtils.isSuccess(activity, responseString)) {
                        callback.onUnbindSuccess();
                    }
                }
            });
        }
    }

    /**
     * 调用命令重置音箱
     */
    public void resetVbox() {
        // onRetry runs once the connection is up, right before the reset command. The result
        // arrives later through onResetResult.
        CloudManager.getInstance().connect(LinkApplication.getInstance(), new Runnable() {
            @Override
            public void run() {
                callback.onRetry();
                DingDongApi.getInstance().resetVbox();
            }
        });
    }

    @Override
    public void onResetResult(int code, String message) {
        // onRefresh runs first in both cases, pairing with the onRetry in resetVbox. On code 0,
        // the cache/logs file named by hashing pin_id is deleted before success is reported; this
        // is the name DeviceDetailsController.onDingDongMessage uses for speaker messages. Any
        // other code shows the returned message, or a default text when it is empty.
        callback.onRefresh();
        if (code == 0) {
            try {
                String pathStr = LinkApplication.getInstance().getCacheDir().getPath();
                File destDir = new File(pathStr, "logs");
                String fileName = DeviceKeyProvider.getPin() + "_" + params.getId();
                File logFile = new File(destDir, HashUtils.hash(fileName));
                if (logFile.exists()) {
                    logFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onUnbindSuccess();
        } else {
            callback.onError(TextUtils.isEmpty(message) ? "解绑失败，请稍后重试" : message);
        }
    }

}
