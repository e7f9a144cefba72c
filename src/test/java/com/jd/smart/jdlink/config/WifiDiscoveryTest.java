/*
 * Exercises Wi-Fi device discovery and binding. setUp signs in, resets the JDLink singleton and
 * sets the router to "home"/"secret", so each test starts with no added devices and a known
 * password. Devices are added to JDLink as JSON built by device(). Discovery is checked two ways:
 * through WiFiScanner, whose listener receives the results together with a filter, and through
 * JDLink.CmdExec directly. SmartConfigBinder is checked against device owners recorded in
 * SmartCloud.
 */
package com.jd.smart.jdlink.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;
import com.jd.smart.jdlink.JDLink;
import com.jd.smart.jdlink.config.bind.BindCallback;
import com.jd.smart.jdlink.config.bind.SmartConfigBinder;
import com.jd.smart.jdlink.config.driver.ConfigDriver;
import com.jd.smart.jdlink.config.filter.WifiScanFilter;
import com.jd.smart.jdlink.config.model.ConfigParams;
import com.jd.smart.jdlink.config.model.WiFiScanModel;
import com.jd.smart.jdlink.config.scan.WiFiScanner;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class WifiDiscoveryTest {

    @Before
    public void setUp() throws Exception {
        HostUser.signIn(LinkApplication.getAppContext(), "user1", "tgt1", "sys1");
        JDLink.getInstance().reset();
        JDLink.getInstance().setRouter("home", "secret");
    }

    private static JSONObject device(String mac, String feedId, String product) throws Exception {
        // The access key is "k" plus the feed id, so feed 101 gets "k101".
        return new JSONObject().put("mac", mac).put("feedid", feedId).put("productuuid", product).put("accesskey", "k" + feedId);
    }

    private static ConfigParams params(String product, String password) {
        ConfigParams params = new ConfigParams();
        params.product_uuid = product;
        // Always "home", the SSID set in setUp; only the password varies, so a mismatch can be
        // produced.
        params.wifi_ssid = "home";
        params.wifi_password = password;
        return params;
    }

    @Test
    public void findsTheConfiguredProductsNewDevices() throws Exception {
        JDLink.getInstance().addDevice(device("AA:01", "101", "P1"));
        JDLink.getInstance().addDevice(device("AA:02", "102", "P1"));
        JDLink.getInstance().addDevice(device("BB:01", "201", "P2"));
        final List<WiFiScanModel> found = new ArrayList<>();
        // A one-element array lets the listener lambda hand the filter out of its callback.
        final WifiScanFilter[] filters = new WifiScanFilter[1];
        WiFiScanner scanner = new WiFiScanner();
        scanner.setParams(params("P1", "secret"));
        scanner.setListener((list, filter) -> {
            found.addAll(list);
            filters[0] = filter;
        });
        scanner.startScan();
        Wait.until("a scan result", () -> !found.isEmpty());
        scanner.stopScan();

        // The filter handed to the listener is a ConfigDriver.
        assertTrue(filters[0] instanceof ConfigDriver);
        // Two of the three added devices, both with product P1, since the scan parameters name P1.
        assertEquals(2, found.size());
        WifiScanFilter filter = filters[0];
        assertTrue(filter.hasNewDevices(found));
        // getFilteredDevices reflects the latest hasNewDevices call: both devices after the first
        // call, none after the second.
        assertEquals(2, filter.getFilteredDevices().size());
        // seen devices are not new again; another product never matches
        assertFalse(filter.hasNewDevices(found));
        assertTrue(filter.getFilteredDevices().isEmpty());
        WiFiScanModel other = new WiFiScanModel();
        other.setMac("BB:01");
        other.setProductuuid("P2");
        // The P2 device was added to JDLink too, yet the filter still rejects it.
        assertFalse(filter.matches(other));
    }

    @Test
    public void wrongPasswordBringsNoDevice() throws Exception {
        JDLink.getInstance().addDevice(device("AA:01", "101", "P1"));
        // The driver is made only to apply the parameters; the password "wrong" differs from the
        // router's "secret" set in setUp.
        new ConfigDriver().setParams(params("P1", "wrong"));
        String list = JDLink.getInstance().CmdExec("{\"cmd\":2,\"productuuid\":\"P1\"}");
        // The device field comes back as the text of an empty JSON array, even though AA:01 with
        // product P1 was added above.
        assertEquals("[]", new JSONObject(list).getString("device"));
    }

    @Test
    public void bindsFreeDevicesAndReportsOnesBoundByAnotherUser() throws Exception {
        SmartCloud cloud = new SmartCloud().start();
        try {
            // Only feed 102 is registered in the cloud, owned by "someone"; feed 101 has no owner
            // there.
            cloud.addDevice("102", "P1", "someone");
            WiFiScanModel free = new WiFiScanModel();
            free.setMac("AA:01");
            free.setFeedid("101");
            WiFiScanModel taken = new WiFiScanModel();
            taken.setMac("AA:02");
            taken.setFeedid("102");
            // A concurrent map because the callbacks may run on other threads while the wait below
            // reads its size.
            final Map<String, String> results = new ConcurrentHashMap<>();
            SmartConfigBinder.create(null).bind(Arrays.asList(free, taken), new BindCallback() {
                @Override
                public void onSuccess(WiFiScanModel scanModel) {
                    results.put(scanModel.getFeedid(), "bound");
                }

                @Override
                public void onFailure(WiFiScanModel scanModel, String message) {
                    // The failure line carries the model's bind status; for the device owned by
                    // another user the expected value is 2.
                    results.put(scanModel.getFeedid(), "failed " + scanModel.getBind_status());
                }
            });
            Wait.until("both results", () -> results.size() == 2);
            assertEquals("bound", results.get("101"));
            assertEquals("user1", cloud.devices.get("101").getString("owner"));
            assertEquals("failed 2", results.get("102"));
            // The binder writes the current owners onto the scan model that was passed in.
            assertArrayEquals(new String[]{"someone"}, taken.getBind_users());
            // A failed bind leaves the existing owner in the cloud unchanged.
            assertEquals("someone", cloud.devices.get("102").getString("owner"));
        } finally {
            cloud.stop();
        }
    }
}
