/*
 * Runs a Wi-Fi scan and ends it with one listener call. That call reports results when the scan
 * broadcast arrives, a timeout after 15 seconds, or an error when the scan request is refused.
 * init must be called before startScan. Each outcome cancels the other pending one and drops the
 * broadcast receiver.
 */
package com.solvirio.dingdong.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.List;

/** Scans for access points and hands the listener what the phone sees. */
public class WifiScanner {

    public interface WifiScanListener {
        void onScanTimeout();

        void onScanResult(List<ScanResult> list);

        void onScanError();
    }

    private static final long TIMEOUT = 15000;

    private Context context;
    private Handler handler;
    private WifiManager wifiManager;
    private WifiScanListener listener;
    private BroadcastReceiver receiver;
    private final Runnable timeout = () -> {
        unregister();
        listener.onScanTimeout();
    };

    public void init(Context context, Handler handler, WifiManager wifiManager, WifiScanListener listener) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.wifiManager = wifiManager;
        this.listener = listener;
    }

    public void startScan() {
        // Drops the receiver of a scan still in progress, so that at most one receiver is
        // registered.
        unregister();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cancels the timeout before reporting, so this scan's timeout does not fire after
                // its results.
                handler.removeCallbacks(timeout);
                unregister();
                listener.onScanResult(wifiManager.getScanResults());
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.postDelayed(timeout, TIMEOUT);
        // startScan returns false when the system refuses the request. The receiver and timeout
        // are then undone at once and onScanError is reported.
        if (!wifiManager.startScan()) {
            handler.removeCallbacks(timeout);
            unregister();
            listener.onScanError();
        }
    }

    private void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
