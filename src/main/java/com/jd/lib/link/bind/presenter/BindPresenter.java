/*
 * Drives a binding screen through its BindView. It fetches a device's manual over HTTP and turns
 * the reply into a list of page URLs plus an image. It also listens on the local broadcast bus for
 * the countdown and reset-network events that BindDeviceService sends. Those events reach the view
 * only after registerTimerReceiver has run. unregisterTimerReceiver removes the same receiver
 * instance, which it also looks up through view.getActivity().
 */
package com.jd.lib.link.bind.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.jd.lib.link.R;
import com.jd.lib.link.bind.view.BindView;
import com.jd.lib.link.bind.service.BindDeviceService;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseHandler;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.utils.CloudManager;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;
import com.solvirio.dingdong.ai.DingDongApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindPresenter {

    private BindView view;
    /**
     * Created on the first registration and then kept, so later register and unregister calls all
     * act on one instance.
     */
    private MyTimerReceiver receiver;

    public BindPresenter(BindView view) {
        this.view = view;
    }

    /**
     * Requests manual info for the device named by uuidOrModel and type. The view sees showLoading
     * and hideLoading around the call, then either showManual or showError.
     */
    public void loadManual(int type, String uuidOrModel) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuidOrModel", uuidOrModel);
        params.put("type", type);
        HttpClient.requestWithMap(ApiUrls.MANUAL_INFO, params, new ResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                view.showLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                view.hideLoading();
            }

            @Override
            public boolean isActivityFinishing() {
                return view.getActivity().isFinishing();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                Logger.debug("BindPresenter", response);
                // A transport-level success can still carry a business error. ResponseUtils
                // decides, and anything it rejects goes to showError with the raw body.
                if (ResponseUtils.isSuccess(view.getActivity(), response)) {
                    try {
                        JSONObject resultObj = new JSONObject(response).optJSONObject("result");
                        if (resultObj != null) {
                            JSONArray manual = resultObj.optJSONArray("manual");
                            // Sized to the array length up front. When 'manual' is absent the list
                            // stays empty, and showManual is still called with it.
                            ArrayList<String> manualList = new ArrayList<>(manual != null ? manual.length() : 0);
                            if (manual != null && manual.length() > 0) {
                                for (int j = 0; j < manual.length(); j++) {
                                    // An element that is not an object yields null here, so the
                                    // next line throws and the catch turns that into showError.
                                    JSONObject manualObj = manual.optJSONObject(j);
                                    String h5Url = manualObj.optString("h5_url");
                                    manualList.add(h5Url);
                                }
                            }
                            view.showManual(manualList, resultObj.optString("device_image"));
                        } else {
                            view.showError(response, null);
                        }
                    } catch (Exception e) {
                        view.showError(response, null);
                        Logger.error(e);

                    }
                } else {
                    view.showError(response, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                view.showError(response, throwable);
            }
        });
    }

    /**
     * Subscribes the receiver to the countdown and reset-success actions that BindDeviceService
     * broadcasts locally. Both action strings must match the ones the service sends.
     */
    public void registerTimerReceiver() {
        if (receiver == null) {
            receiver = new MyTimerReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jd.smart.action.timer");
        filter.addAction("com.jd.smart.action.reset_net_success");
        LocalBroadcastManager.getInstance(view.getActivity()).registerReceiver(receiver, filter);
    }

    public void unregisterTimerReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(view.getActivity()).unregisterReceiver(receiver);
        }
    }

    /**
     * Static and holding the presenter weakly, so the registered receiver does not pin the
     * presenter and its view. Every use re-reads the reference and drops the event if it has been
     * cleared.
     */
    public static class MyTimerReceiver extends BroadcastReceiver {

        private WeakReference<BindPresenter> presenterRef;

        public MyTimerReceiver(BindPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jd.smart.action.timer".equals(intent.getAction())) {
                long millisUntilFinished = intent.getLongExtra("time", 0);
                int successCount = intent.getIntExtra("successCount", 0);
                int failCount = intent.getIntExtra("failCount", 0);

                // The service sends -1 counts on every tick. It sends real counts only from its
                // finish callback, with time equal to timeoutMillis, so this branch catches the
                // final report. Example: a 90 s session ending with one success and no failure
                // arrives as time 90000 with counts 1 and 0, and calls updateCount(1, 0).
                if (millisUntilFinished == BindDeviceService.timeoutMillis && successCount != -1 && failCount != -1) {
                    if (presenterRef.get() != null) {
                        presenterRef.get().view.updateCount(successCount, failCount);
                    }
                } else {
                    if (presenterRef.get() != null) {
                        presenterRef.get().view.updateTimer(millisUntilFinished);
                    }
                }
            } else if ("com.jd.smart.action.reset_net_success".equals(intent.getAction())) {

                // Stays null when the reset was confirmed by a Wi-Fi scan rather than by a speaker
                // box id.
                String audio_id = null;
                if (intent.hasExtra("audio_id")) {
                    audio_id = intent.getStringExtra("audio_id");
                }

                if (presenterRef.get() != null) {
                    presenterRef.get().showConfigSuccess(audio_id);
                }
            }
        }
    }

    /**
     * Selects the reported box through DingDongApi only when the event carried an id and
     * CloudManager has finished initializing. Then, if the activity is still alive, it hides the
     * loading layout and shows a dialog that back and outside taps cannot dismiss. The dialog's
     * button closes it and finishes the activity.
     */
    private void showConfigSuccess(String audio_id) {
        if (!TextUtils.isEmpty(audio_id) && CloudManager.getInstance().isInitialized()) {
            DingDongApi.getInstance().selectVbox(audio_id);
        }
        if (view.getActivity() != null && !view.getActivity().isFinishing()) {
            if (view.getLoadingView() != null) {
                view.getLoadingView().findViewById(R.id.layout_loading).setVisibility(View.GONE);
            }
            final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle5(
                    view.getActivity(), "提示", "配置成功", "确定");
            dialog.setOnLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    view.getActivity().finish();
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}
