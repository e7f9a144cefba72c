/*
 * Asks WifiManager to switch Wi-Fi on and reports the outcome once through the listener; init must
 * be called before enable. When Wi-Fi is already on, enable answers at once through the handler.
 * Otherwise it listens for the state-change broadcast and arms a 15-second timeout. Whichever
 * comes first of the broadcast, the timeout or a refused request calls finish, which cancels the
 * timeout, unregisters the receiver and tells the listener.
 */
package com.solvirio.dingdong.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

/** Turns Wi-Fi on and tells the listener when it is on, or that it could not be turned on. */
public class WifiEnabler {

    public interface WifiEnablerListener {
        void onWifiEnabled();

        void onWifiDisabled();

        void onWifiEnableFailed();
    }

    private static final long TIMEOUT = 15000;

    public WifiManager wifiManager;
    private Context context;
    private Handler handler;
    private WifiEnablerListener listener;
    private BroadcastReceiver receiver;
    /**
     * Kept in a field so that finish can cancel exactly this posted callback with removeCallbacks.
     */
    private final Runnable timeout = () -> finish(false);

    public void init(Context context, Handler handler, WifiManager wifiManager, WifiEnablerListener listener) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.wifiManager = wifiManager;
        this.listener = listener;
    }

    public void enable() {
        if (wifiManager.isWifiEnabled()) {
            handler.post(() -> listener.onWifiEnabled());
            return;
        }
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    if (state == WifiManager.WIFI_STATE_ENABLED) finish(true);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
        // A repeated enable posts the same Runnable again, and removeCallbacks in finish clears
        // every pending copy of it.
        handler.postDelayed(timeout, TIMEOUT);
        if (!wifiManager.setWifiEnabled(true)) {
            finish(false);
        } else if (wifiManager.isWifiEnabled()) {
            finish(true);
        }
    }

    private void finish(boolean enabled) {
        handler.removeCallbacks(timeout);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (enabled) {
            listener.onWifiEnabled();
        } else {
            listener.onWifiEnableFailed();
        }
    }
}
