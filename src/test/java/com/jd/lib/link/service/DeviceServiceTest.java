/*
 * Drives the device socket service under Robolectric against a local SmartCloud and PushServer,
 * and checks what the service broadcasts. setUp signs user1 in and starts the cloud with two of
 * that user's devices. It then starts the push server on that cloud, registers one local-broadcast
 * receiver that turns each broadcast into a line in received, and only then creates the service.
 * Tests send start commands through start() and block in await() until a matching line appears.
 * tearDown destroys the service before stopping the push server and the cloud.
 */
package com.jd.lib.link.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.service.devicesocket_service.DeviceService;
import com.jd.lib.link.utils.ApiUrls;

import linkstubs.HostUser;
import linkstubs.PushServer;
import linkstubs.SmartCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Headers;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private SmartCloud cloud;
    private PushServer push;
    private ServiceController<DeviceService> service;
    /**
     * Synchronized because the receiver appends while await's predicate reads; each entry is
     * "action extra", for example "init_msg {...}".
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Context context = LinkApplication.getAppContext();
        HostUser.signIn(context, "user1", "tgt1", "sys1");
        cloud = new SmartCloud().start();
        cloud.addUserDevice("101", "Lamp", 1, "user1", "1");
        cloud.addUserDevice("102", "Fridge", 1, "user1", "0");
        push = new PushServer(cloud);
        IntentFilter filter = new IntentFilter("com.jd.smart.action.on_socket_ready");
        filter.addAction("message_ACTION");
        filter.addAction("init_msg");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The snapshot extra wins over sub_snapshot; when neither is present the
                // concatenation below ends in the text "null".
                String extra = intent.getStringExtra("snapshot") != null ? intent.getStringExtra("snapshot") : intent.getStringExtra("sub_snapshot");
                received.add(intent.getAction() + " " + extra);
            }
        }, filter);
        // Only created here: the service does nothing until a test sends a start command.
        service = Robolectric.buildService(DeviceService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        push.stop();
        cloud.stop();
    }

    private void start(String action, Intent extras) {
        // The action is set on the caller's intent itself, and every call uses flags 0 and start
        // id 1.
        service.withIntent(extras.setAction(action)).startCommand(0, 1);
    }

    private void await(String action, String part) {
        // An empty part matches any entry for the action, which is how the socket-ready waits use
        // it.
        Wait.until(action + " " + part, () -> {
            // Streaming a synchronizedList needs its lock held by hand; the receiver's add takes
            // the same lock.
            synchronized (received) {
                return received.stream().anyMatch(e -> e.startsWith(action) && e.contains(part));
            }
        });
    }

    @Test
    public void authenticatesSubscribesAndRelaysSnapshots() throws Exception {
        start(DeviceService.OPEN_SERVICE, new Intent());
        await("com.jd.smart.action.on_socket_ready", "");
        // The first recorded authentication carries exactly the pin, tgt and sys_id given to
        // HostUser.signIn in setUp.
        JSONObject auth = push.auths.get(0);
        assertEquals("user1", auth.getString("pin"));
        assertEquals("tgt1", auth.getString("tgt"));
        assertEquals("sys1", auth.getString("sys_id"));

        // One batch request for feeds 101 and 102 must yield one message_ACTION line for each
        // feed, while the single sub_snapshot below yields an init_msg line.
        start("batch_sub_snapshot", new Intent().putStringArrayListExtra("feed_id_list", new ArrayList<>(Arrays.asList("101", "102"))));
        await("message_ACTION", "\"feed_id\":\"101\"");
        await("message_ACTION", "\"feed_id\":\"102\"");
        start("sub_snapshot", new Intent().putExtra("feed_id", "101"));
        await("init_msg", "\"feed_id\":\"101\"");

        // a control request in the cloud is pushed
        HttpClient.request(ApiUrls.CONTROL_DEVICE, "{\"feed_id\":101,\"stream_id\":\"power\"}", new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
            }
        });
        // The value is matched with backslash-escaped quotes, so the pushed state sits in the
        // extra as JSON text embedded inside another JSON string.
        await("message_ACTION", "\\\"current_value\\\":\\\"1\\\"");
    }

    @Test
    public void aSubscriptionOpensTheSocketAndNetworkStatusReconnects() throws Exception {
        // No OPEN_SERVICE is sent first: a subscription alone must bring the socket-ready
        // broadcast.
        start("sub_snapshot", new Intent().putExtra("feed_id", "101"));
        await("com.jd.smart.action.on_socket_ready", "");

        push.stop();
        // The new push server runs on the same cloud and has no recorded authentications.
        push = new PushServer(cloud);
        // Cleared so the next wait cannot be satisfied by the socket-ready line from the first
        // connection.
        received.clear();
        start("network_status", new Intent());
        await("com.jd.smart.action.on_socket_ready", "");
        // Exactly one authentication on the new server shows that network_status made the service
        // reconnect once.
        assertTrue(push.auths.size() == 1);
    }
}
