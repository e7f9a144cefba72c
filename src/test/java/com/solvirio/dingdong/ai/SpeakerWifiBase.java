package com.solvirio.dingdong.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;
import com.solvirio.dingdong.callback.IDDLinkCallback;
import com.solvirio.dingdong.wifi.WifiScanResult;

import linkstubs.CommandServer;
import linkstubs.SpeakerCloud;
import linkstubs.SpeakerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone on Wi-Fi with a speaker account: the speaker cloud and command server stand-ins, the
 * Wi-Fi from Robolectric's shadows. One scenario a test class: the SDK's singletons follow the
 * first app they met, as one app on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeakerWifiBase {

    /**
     * Both the home network's BSSID and the one subclasses give their SpeakerDevice.
     */
    protected static final String HOME_BSSID = "00:11:22:33:44:55";
    protected final Context context = LinkApplication.getAppContext();
    protected final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    protected final DingDongApi api = DingDongApi.getInstance();
    protected final SpeakerRecorder recorder = new SpeakerRecorder();
    /**
     * Lines read "multi [names]", "wifi <list>", "bound <sn>" or "failed <errinfo>".
     */
    protected final List<String> link = Collections.synchronizedList(new ArrayList<>());
    protected SpeakerCloud cloud;
    /** One command server for the run: the SDK keeps its address once it has it, as a phone would. */
    protected static CommandServer server;

    /**
     * ssid must not be null, since it is tested for the VBOX prefix below.
     */
    protected void onWifi(String ssid, String bssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // VBOX- networks get id 7 and all others 1; the AP link test uses id 1 to tell home apart.
        shadowOf(info).setNetworkId(ssid.startsWith("VBOX") ? 7 : 1);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With connected false the active network is cleared to null.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is what tells receivers that the connection info changed.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected static ScanResult ap(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        // 2412 MHz, channel 1 of the 2.4 GHz band.
        result.frequency = 2412;
        return result;
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("dingdong.lan.address", "127.0.0.2");
        System.setProperty("dingdong.ap.address", "127.0.0.2");
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        onWifi("home", HOME_BSSID, true);
        // Created only once; each test's new cloud is given the same port.
        if (server == null) server = new CommandServer();
        cloud = new SpeakerCloud().start();
        cloud.addUser("alice", "secret", "u1");
        cloud.setCommandServer("127.0.0.1", server.port(), CommandServer.KEY);
        api.addCloudCallback(recorder);
        api.setIDDLinkCallback(new IDDLinkCallback() {
            // Returning 0 makes the SDK take the first access point in the list.
            public int onMultiApFound(List<String> wifi) { link.add("multi " + wifi); return 0; }
            public void onWifiList(List<WifiScanResult> wifiList) { link.add("wifi " + wifiList); }
            public void onBindSuccess(String sn) { link.add("bound " + sn); }
            // Only the error info is logged, so the timeout test matches on AP_LINK_TIMEOUT.
            public void onBindFailed(int ret, String errinfo) { link.add("failed " + errinfo); }
        });
    }

    @After
    public void tearDown() throws Exception {
        api.removeIDDCloudCallback(recorder);
        cloud.stop();
    }

    protected void signIn() {
        api.init(context, "alice", "secret", SpeakerCloud.URL);
        recorder.await("init 0");
        // Connect state 2 is awaited before returning, so callers can select a vbox immediately.
        Wait.until("the command link", () -> api.getConnectState() == 2);
    }
}
