package com.jd.lib.link.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.log.Logger;
import com.solvirio.dingdong.ai.DingDongApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the speaker SDK up once for the app: it signs in to the speaker cloud as the signed-in
 * user (pin and tgt) at the address of the setting "dingdong.server", and runs the work handed to
 * init, connect or runWhenReady once the speaker link is up. When the link comes up it sends the
 * local broadcast "com.jd.smart.dingdong.connected".
 */
public class CloudManager extends BaseDeviceController {

    public static final String ACTION_CONNECTED = "com.jd.smart.dingdong.connected";
    public static final String SERVER = System.getProperty("dingdong.server", "http://127.0.0.1:18081/");

    private static CloudManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private Context context;
    private boolean initializing, initialized, connected, online;

    public static synchronized CloudManager getInstance() {
        if (instance == null) instance = new CloudManager();
        return instance;
    }

    public void init(Context context, Runnable work) {
        runWhenReady(context, work);
    }

    public void connect(Context context, Runnable work) {
        runWhenReady(context, work);
    }

    /** Runs work on the main thread once the speaker link is up, bringing it up if need be. */
    public synchronized void runWhenReady(Context context, Runnable work) {
        if (connected) {
            handler.post(work);
            return;
        }
        pending.add(work);
        this.context = context.getApplicationContext();
        if (initialized) {
            DingDongApi.getInstance().connect();
        } else if (!initializing) {
            initializing = true;
            DingDongApi.getInstance().addCloudCallback(this);
            if (!DingDongApi.getInstance().init(this.context, DeviceKeyProvider.getPin(), DeviceKeyProvider.getTgt(), SERVER)) {
                initializing = false;
                Logger.error("no signed-in user for the speaker cloud");
            }
        }
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Whether the selected speaker is on line, as the link last reported it. */
    public synchronized boolean isOnline() {
        return connected && online;
    }

    @Override
    public synchronized void onInitResult(int ret, String errinfo) {
        initializing = false;
        initialized = ret == 0;
        Logger.debug("CloudManager", "speaker sign-in " + ret + " " + errinfo);
    }

    @Override
    public void onConnected() {
        List<Runnable> work;
        synchronized (this) {
            connected = true;
            work = new ArrayList<>(pending);
            pending.clear();
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CONNECTED));
        for (Runnable runnable : work) runnable.run();
    }

    @Override
    public synchronized void onDisconnected() {
        connected = false;
    }

    @Override
    public synchronized void onStateChange(String vboxId, int state) {
        online = state != 0;
    }

    @Override
    public synchronized void onQueryVboxState(String vboxId, int state) {
        online = state != 0;
    }
}
