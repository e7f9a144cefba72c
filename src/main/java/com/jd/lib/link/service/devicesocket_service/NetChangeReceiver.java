/*
 * Reacts to connectivity broadcasts on behalf of an activity it holds weakly. On a CONNECTED state
 * it starts DeviceService with the network_status action, which leads to tryConnect, uploads
 * cached data through WifiConfigUploader and lets the activity check the network. A DISCONNECTED
 * state only runs the activity check, and other states or intents without network info do nothing.
 */
package com.jd.lib.link.service.devicesocket_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.bind.activity.BindActivity;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.WifiConfigUploader;

import java.lang.ref.WeakReference;

/**
 * 网络变化后的广播
 */

public class NetChangeReceiver extends BroadcastReceiver {

    /**
     * Weak, so a registered receiver does not keep a finished activity alive; clearActivity drops
     * it early.
     */
    WeakReference<BaseActivity> activityRef;

    public NetChangeReceiver(BaseActivity activity) {
        activityRef = new WeakReference<BaseActivity>(activity);
    }

    public void clearActivity() {
        activityRef.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                    startNetworkStatusService(context);
                    // stats that could not be sent while the network was away go now
                    WifiConfigUploader.create(null, 0).uploadCachedData();
                    checkActivityNetwork();
                } else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
                    checkActivityNetwork();
                }


            }
        }
    }

    private void checkActivityNetwork() {
        if (activityRef.get() != null) {//回收掉该Activity时，不需做任何提醒操作
            Logger.debug("NetChangeReceiver", activityRef.get().getClass().getSimpleName());
        }
        // BindActivity instances are left out of the network check.
        if (activityRef.get() != null && !(activityRef.get() instanceof BindActivity)) {
            activityRef.get().checkNetwork();
        }

    }

    private void startNetworkStatusService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, DeviceService.class);
        // Same string as DeviceService.NETWORK_STATUS, which is package-private; the service
        // answers it with tryConnect.
        intent.setAction("network_status");
        context.startService(intent);
    }
}
