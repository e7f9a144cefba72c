package com.solvirio.dingdong.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.localcmd.UdpSocket;
import com.solvirio.dingdong.wifi.WifiAdmin;
import com.solvirio.dingdong.wifi.WifiEnabler;
import com.solvirio.dingdong.wifi.WifiScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Provisions a new speaker through its own access point, as DingDongApi.startLink sets it up:
 * once Wi-Fi is on it looks for speaker access points (with several, the link callback picks one),
 * joins one, sends the speaker connectCommand (the home Wi-Fi), and goes back to the saved
 * network. The bind itself is reported by the cloud or the LAN; without it the link ends in
 * notifyBindFailed when LINK_TIMEOUT has passed.
 */
public class ApLinkHelper implements WifiEnabler.WifiEnablerListener, WifiScanner.WifiScanListener {

    /** The SSIDs of speakers waiting for provisioning start so. */
    public static final String AP_PREFIX = "VBOX-";
    public static final int LINKING = 81;
    public static final int JOINING_AP = 82;
    public static final int WAITING_BIND = 83;
    public static final long LINK_TIMEOUT = 90000;
    private static final long RETRY = 2000;

    public WifiEnabler wifiEnabler = new WifiEnabler();
    public WifiAdmin wifiAdmin;
    public int savedNetwork = -1;
    public int requestId = -1;
    public int linkState;
    public String connectCommand;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WifiScanner scanner = new WifiScanner();
    private final WifiManager wifiManager;
    private String apSsid;

    public ApLinkHelper(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifiEnabler.init(this.context, handler, wifiManager, this);
        scanner.init(this.context, handler, wifiManager, this);
        wifiAdmin = new WifiAdmin(wifiManager);
    }

    @Override
    public void onWifiEnabled() {
        if (linkState != LINKING) return;
        handler.postDelayed(this::timeout, LINK_TIMEOUT);
        scanner.startScan();
    }

    @Override
    public void onWifiDisabled() {
    }

    @Override
    public void onWifiEnableFailed() {
        if (linkState == 0) return;
        stop();
        DingDongApi.getInstance().notifyBindFailed(1, DingDongApi.WIFI_ENABLE_FAILED);
    }

    @Override
    public void onScanResult(List<ScanResult> list) {
        if (linkState != LINKING) return;
        List<ScanResult> aps = new ArrayList<>();
        for (ScanResult result : list) {
            if (result.SSID != null && result.SSID.startsWith(AP_PREFIX)) aps.add(result);
        }
        if (aps.isEmpty()) {
            handler.postDelayed(scanner::startScan, RETRY);
        } else if (aps.size() == 1) {
            connectToAp(aps.get(0));
        } else {
            DingDongApi.getInstance().notifyMultiApFound(aps);
        }
    }

    @Override
    public void onScanTimeout() {
        if (linkState == LINKING) scanner.startScan();
    }

    @Override
    public void onScanError() {
        if (linkState == LINKING) handler.postDelayed(scanner::startScan, RETRY);
    }

    /** Joins the speaker's access point, then sends it the command once the phone is on it. */
    public void connectToAp(ScanResult result) {
        linkState = JOINING_AP;
        apSsid = result.SSID;
        wifiAdmin.connectOpen(apSsid);
        handler.post(this::sendWhenJoined);
    }

    private void sendWhenJoined() {
        if (linkState != JOINING_AP) return;
        if (!apSsid.equals(wifiAdmin.currentSsid())) {
            handler.postDelayed(this::sendWhenJoined, 500);
            return;
        }
        // the provisioning port (the WifiManager form of the socket), apart from the LAN's
        final UdpSocket socket = new UdpSocket(wifiManager);
        socket.startListening();
        // the speaker listens on its access point's gateway address, unless a run names another
        String address = System.getProperty("dingdong.ap.address");
        socket.remoteHost = address != null ? address
                : Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
        // queued behind the socket's start; the socket is done with once the command is out
        socket.sendString(connectCommand);
        socket.release();
        Logger.debug("ApLinkHelper", "connect command sent to " + socket.remoteHost);
        linkState = WAITING_BIND;
        wifiAdmin.connect(savedNetwork);
    }

    private void timeout() {
        if (linkState == 0) return;
        stop();
        DingDongApi.getInstance().notifyBindFailed(1, DingDongApi.AP_LINK_TIMEOUT);
    }

    public void stop() {
        linkState = 0;
        handler.removeCallbacksAndMessages(null);
    }
}
