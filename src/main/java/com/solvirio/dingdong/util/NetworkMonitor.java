/*
 * Keeps one process-wide receiver for connectivity broadcasts. It reduces the active network to a
 * single code: 5 for Wi-Fi, Android's type plus 10 otherwise, -1 for none. Registered listeners
 * hear only when that code changes. The first getInstance call builds it from the application
 * context that DingDongApi supplies, records the current code and registers for the broadcast.
 */
package com.solvirio.dingdong.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvirio.dingdong.ai.DingDongApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the phone's connectivity and tells its listeners: onNetWorkChange(5) on Wi-Fi,
 * onNetWorkChange(the network's type + 10) on another network, onNetInterruption when none is
 * left.
 */
public final class NetworkMonitor extends BroadcastReceiver {

    public static final int WIFI = 5;

    public interface NetworkChangeListener {
        void onNetInterruption();

        void onNetWorkChange(int type);
    }

    private static NetworkMonitor instance;

    /**
     * Copy-on-write, so listeners can be added or removed from other threads, or from inside a
     * callback, while onReceive is iterating.
     */
    public final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;
    /**
     * Seeded in the constructor, so a broadcast that reports the same network as at startup
     * notifies nobody.
     */
    private int lastType = -1;

    private NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
        NetworkInfo info = activeNetwork();
        lastType = info != null && info.isConnected() ? typeOf(info) : -1;
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor(DingDongApi.getInstance().globalContext());
        }
        return instance;
    }

    public boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static int typeOf(NetworkInfo info) {
        // Example: TYPE_MOBILE is 0, so mobile data gives 10. Types are not negative, so every
        // non-Wi-Fi code is at least 10 and cannot clash with 5 or -1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : info.getType() + 10;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = activeNetwork();
        int type = info != null && info.isConnected() ? typeOf(info) : -1;
        // Moving from one Wi-Fi network to another gives the same code, 5, and is ignored here.
        if (type == lastType) return;
        lastType = type;
        for (NetworkChangeListener listener : listeners) {
            if (type < 0) {
                listener.onNetInterruption();
            } else {
                listener.onNetWorkChange(type);
            }
        }
    }
}
