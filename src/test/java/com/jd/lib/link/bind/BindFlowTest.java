/*
 * Robolectric tests of the bind flow, from BindActivity through BindDeviceService, against a local
 * SmartCloud stub. setUp signs in user1, serves the lamp product P1 and resets JDLink with the
 * router home/secret. The devices added to JDLink are what a run discovers. connect fills in the
 * Wi-Fi form, presses the config button and runs the started service by hand, because Robolectric
 * only records service starts. The tests cover binding found devices, including one owned by
 * another user, a run that finds nothing, re-networking a bound device, and provisioning over
 * Bluetooth LE.
 */
package com.jd.lib.link.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.bind.activity.BindActivity;
import com.jd.lib.link.bind.activity.RepeatBindActivity;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.bind.service.BindDeviceService;
import com.jd.smart.jdlink.JDLink;
import com.jd.smart.jdlink.config.model.WiFiScanModel;
import com.jingdong.common.ui.JDDialog;
import com.google.gson.Gson;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BindFlowTest {

    private final Context context = LinkApplication.getAppContext();
    private SmartCloud cloud;
    private ServiceController<BindDeviceService> service;

    @Before
    public void setUp() throws Exception {
        HostUser.signIn(context, "user1", "tgt1", "sys1");
        cloud = new SmartCloud().start();
        cloud.addProduct("P1", "Lamp", 1, 1);
        JDLink.getInstance().reset();
        JDLink.getInstance().setRouter("home", "secret");
    }

    @After
    public void tearDown() {
        // Only tests that called connect have a service to destroy.
        if (service != null) service.destroy();
        cloud.stop();
    }

    private static JSONObject device(String mac, String feedId) throws Exception {
        // A discovered device as JDLink reports it: a MAC, a feed id, product P1 and a name built
        // from the feed id.
        return new JSONObject().put("mac", mac).put("feedid", feedId).put("productuuid", "P1").put("name", "Lamp " + feedId);
    }

    /** Enters the Wi-Fi and starts the bind; the service the screen starts is run here. */
    private Intent connect(BindActivity activity) {
        ((EditText) activity.findViewById(R.id.tv_ssid)).setText("home");
        ((EditText) activity.findViewById(R.id.ed_password)).setText("secret");
        activity.findViewById(R.id.btn_config).performClick();
        // The intent that the config button passed to startService. Robolectric only records it,
        // so the test builds the service itself and delivers the intent with start id 1.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        service = Robolectric.buildService(BindDeviceService.class).create();
        service.withIntent(start).startCommand(0, 1);
        return start;
    }

    private BindActivity fromProductList() {
        // Gson fills ProductModel from these JSON field names, which match the product P1 that the
        // stub serves.
        ProductModel lamp = new Gson().fromJson("{\"product_uuid\":\"P1\",\"product_name\":\"Lamp\",\"type\":1}", ProductModel.class);
        BindActivity activity = Robolectric.buildActivity(BindActivity.class,
                new Intent(context, BindActivity.class).putExtra("product", lamp)).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();
        return activity;
    }

    @Test
    public void findsAndBindsTheDevicesAndShowsOnesBoundByAnotherUser() throws Exception {
        JDLink.getInstance().addDevice(device("AA:01", "501"));
        JDLink.getInstance().addDevice(device("AA:02", "502"));
        // The stub records 502 as owned by someone else, so of the two discovered devices only 501
        // can be bound to user1.
        cloud.addDevice("502", "P1", "someone");
        BindActivity activity = fromProductList();
        connect(activity);

        // The result line reads ok N / fail M, so an ending of " 1" means one failure, the device
        // owned by someone.
        Wait.until("the results", () -> activity.findViewById(R.id.layout_content).isShown()
                && ((TextView) activity.findViewById(R.id.tv_result)).getText().toString().endsWith(" 1"));
        assertEquals("user1", cloud.devices.get("501").getString("owner"));
        // The device bound by another user opens RepeatBindActivity, whose scan model lists that
        // user.
        Intent repeat = shadowOf(activity).getNextStartedActivity();
        assertEquals(RepeatBindActivity.class.getName(), repeat.getComponent().getClassName());
        assertEquals("someone", ((WiFiScanModel) repeat.getParcelableExtra("params")).getBind_users()[0]);
        // Waits until the first run has sent its statistics to the stub before the retry starts.
        Wait.until("the stats", () -> !cloud.wifiStats.isEmpty());

        // a retry while the bind runs ends it first: the counts are the retry's alone
        activity.findViewById(R.id.retry).performClick();
        // Delivers every start request that the retry queued, in order, to the running service
        // with start id 2.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(next).startCommand(0, 2);
        }
        // If the first run's counts had been kept, the numbers would add up past 1, and this exact
        // text would not match.
        String once = activity.getString(R.string.add_device_bind_res_ok) + " 1 / " + activity.getString(R.string.add_device_bind_res_fail) + " 1";
        Wait.until("the retry's results", () -> activity.findViewById(R.id.layout_content).isShown()
                && once.equals(((TextView) activity.findViewById(R.id.tv_result)).getText().toString()));
        // Ten more seconds on the clock lets any timer left from the first run fire; the text must
        // stay the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(once, ((TextView) activity.findViewById(R.id.tv_result)).getText().toString());
    }

    @Test
    public void withNoDeviceFoundTheTimerEndsInTheFailurePage() {
        BindActivity activity = fromProductList();
        connect(activity);
        // Moves the clock 61 seconds past the discovery timer at once instead of waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Wait.until("the failure page", () -> activity.findViewById(R.id.layout_content).isShown());
        assertEquals(activity.getString(R.string.add_device_bind_error_tips),
                ((TextView) activity.findViewById(R.id.tv_result)).getText().toString());
    }

    @Test
    public void reNetworkingABoundDeviceReportsSuccess() throws Exception {
        // The stub already holds 501 as user1's lamp. The activity is opened with its type, id,
        // product and name, which starts a re-network rather than a new bind.
        cloud.addUserDevice("501", "Lamp", 1, "user1", "1");
        JDLink.getInstance().addDevice(device("AA:01", "501"));
        BindActivity activity = Robolectric.buildActivity(BindActivity.class, new Intent(context, BindActivity.class)
                .putExtra("type", 1).putExtra("id", "501").putExtra("pro_uuid", "P1").putExtra("device_name", "Lamp")).setup().get();
        Intent start = connect(activity);
        // A successful re-network shows a success message in a dialog instead of the results page.
        Wait.until("the success dialog", () -> ShadowDialog.getLatestDialog() instanceof JDDialog
                && "配置成功".equals(((JDDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString()));

        // the same service re-networks again and finds nothing: the earlier success does not hide the timeout
        JDLink.getInstance().reset();
        JDLink.getInstance().setRouter("home", "secret");
        // The same intent is sent again with start id 2 to the service that is still running, so
        // any state kept from the first run would show here.
        service.withIntent(start).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the stat goes out on its own threads
        for (long end = System.currentTimeMillis() + 10000; !discoveryTimedOut() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(discoveryTimedOut());
    }

    private boolean discoveryTimedOut() {
        synchronized (cloud.wifiStats) {
            // An isDiscovery of "0" in a stat marks a run that found no device. wifiStats is read
            // under its own lock because stats are added from other threads.
            return cloud.wifiStats.stream().anyMatch(stat -> "0".equals(stat.optString("isDiscovery")));
        }
    }

    @Test
    public void aBleProductIsProvisionedOverBluetoothAndBound() throws Exception {
        // Declares BLE support and turns the shadowed Bluetooth adapter on before the screen is
        // built.
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // config_type ble sends this product down the Bluetooth path instead of the Wi-Fi
        // discovery that the other tests use.
        ProductModel ble = new Gson().fromJson("{\"product_uuid\":\"P1\",\"product_name\":\"Lamp\",\"type\":1,\"config_type\":\"ble\"}", ProductModel.class);
        BindActivity activity = Robolectric.buildActivity(BindActivity.class,
                new Intent(context, BindActivity.class).putExtra("product", ble)).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();
        connect(activity);
        // A stub peripheral with its own MAC; onNetwork is the device with feed id 507.
        linkstubs.BlePeripheral peripheral = new linkstubs.BlePeripheral("AA:BB:CC:DD:EE:07", true, true);
        peripheral.onNetwork = device("AA:BB:CC:DD:EE:07", "507");
        peripheral.advertise(context);
        // accept is polled until it returns true, once the flow has connected to the advertising
        // peripheral.
        Wait.until("the connection", peripheral::accept);
        Wait.until("the bound device", () -> "user1".equals(cloud.devices.containsKey("507") ? cloud.devices.get("507").optString("owner") : ""));
        // The SSID the peripheral received is the one entered in connect.
        assertEquals("home", peripheral.ssid);
        Wait.until("the results", () -> activity.findViewById(R.id.layout_content).isShown());
    }
}
