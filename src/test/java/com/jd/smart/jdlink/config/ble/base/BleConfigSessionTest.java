/*
 * Runs BleConfigSession against a simulated BlePeripheral under Robolectric. setUp turns on the
 * BLE feature and adapter shadows, links a BleGattConnector and the session to each other, records
 * scan hits in found and starts scanning. find() makes a peripheral advertise and returns the
 * latest device seen. Each test passes that device to configureWifi, waits for the peripheral to
 * accept the connection, then checks the "address status" lines from the listener and what the
 * peripheral received. Idling the main looper moves delayed work forward, such as the connect
 * timeout.
 */
package com.jd.smart.jdlink.config.ble.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;
import com.jd.smart.jdlink.JDLink;
import com.jd.smart.jdlink.config.ble.core.BleGattConnector;

import linkstubs.BlePeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleConfigSessionTest {

    private final Context context = LinkApplication.getAppContext();
    private final BleConfigSession session = new BleConfigSession();
    /**
     * Both lists are filled from callbacks while Wait predicates read them, hence synchronized.
     */
    private final List<BleDevice> found = Collections.synchronizedList(new ArrayList<>());
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    private final WifiStatusListener listener = new WifiStatusListener() {
        @Override
        public void onWifiStatus(String address, int status) {
            statuses.add(address + " " + status);
        }

        @Override
        public void onDebugLog(String log) {
        }
    };

    @Before
    public void setUp() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The connector gets the session and the session gets the connector; both are set before
        // any scan or configureWifi.
        session.setConnector(new BleGattConnector(context, session));
        session.setScanListener(found::add);
        session.restartScan();
    }

    private BleDevice find(BlePeripheral peripheral) {
        peripheral.advertise(context);
        Wait.until("the device in the scan", () -> !found.isEmpty());
        // Returns the newest hit, not the first: in the timeout test found still holds the silent
        // device, and the second call must return the next one.
        return found.get(found.size() - 1);
    }

    @Test
    public void exchangesKeysAndSendsTheWifiCredentials() {
        BlePeripheral peripheral = new BlePeripheral("AA:BB:CC:DD:EE:01", true, true);
        session.configureWifi("home", "s3cret", find(peripheral), listener);
        Wait.until("the connection", peripheral::accept);
        // Status 2 is what correct credentials must bring; the wrong-password test waits for 3
        // instead.
        Wait.until("the Wi-Fi status", () -> statuses.contains("AA:BB:CC:DD:EE:01 2"));
        assertEquals("home", peripheral.ssid);
        assertEquals("s3cret", peripheral.password);
        assertTrue(peripheral.credentialsCiphered);
        // the status is acknowledged, then the phone asks to leave: each once, in order
        Wait.until("the disconnect request", () -> peripheral.messages.contains("3:fef2"));
        // One more second of main-looper time, so that a delayed second disconnect request would
        // already be recorded before it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "7:fef1" must be present and come before the first "3:fef2".
        assertTrue(peripheral.messages.indexOf("7:fef1") >= 0 && peripheral.messages.indexOf("7:fef1") < peripheral.messages.indexOf("3:fef2"));
        assertEquals(1, Collections.frequency(peripheral.messages, "3:fef2"));
    }

    @Test
    public void aWrongPasswordLeavesTheDeviceOffTheWifi() {
        // The router password differs from the one passed to configureWifi below.
        JDLink.getInstance().setRouter("home", "s3cret");
        BlePeripheral peripheral = new BlePeripheral("AA:BB:CC:DD:EE:04", false, true);
        session.configureWifi("home", "wrong", find(peripheral), listener);
        Wait.until("the connection", peripheral::accept);
        Wait.until("the Wi-Fi status", () -> statuses.contains("AA:BB:CC:DD:EE:04 3"));
        assertTrue(!statuses.contains("AA:BB:CC:DD:EE:04 2"));
    }

    @Test
    public void leavesADeviceThatNeverAnswersWhenTheConnectTimeoutFires() {
        BlePeripheral silent = new BlePeripheral("AA:BB:CC:DD:EE:02", false, false);
        session.configureWifi("home", "s3cret", find(silent), listener);
        Wait.until("the connection request", silent::accept);
        // Twenty-one seconds of looper time runs past the connect timeout; the silent device never
        // reported a status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(statuses.isEmpty());

        BlePeripheral next = new BlePeripheral("AA:BB:CC:DD:EE:03", false, true);
        // The scan is restarted after the timeout; found still holds the silent device, which
        // find() skips by returning the newest entry.
        session.restartScan();
        session.configureWifi("home", "s3cret", find(next), listener);
        Wait.until("the connection", next::accept);
        Wait.until("the Wi-Fi status", () -> statuses.contains("AA:BB:CC:DD:EE:03 2"));
        assertEquals("home", next.ssid);
        // The silent device never received credentials.
        assertEquals(null, silent.ssid);
    }
}
