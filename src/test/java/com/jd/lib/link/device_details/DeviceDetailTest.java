/*
 * Exercises the device detail and device setting screens against a SmartCloud stub that is started
 * before and stopped after each test, with user1 signed in and owning device 101. Requests are
 * injected as if they came from the web page, by posting JSON messages to the bridge stored in the
 * WebView's tag. Replies are observed as the last URL loaded into the WebView, which is how native
 * code answers the page. Other inputs come from local broadcasts, dialog buttons, toasts, the
 * connectivity shadow and files under the cache's logs directory. The speaker test also starts a
 * SpeakerCloud and a CommandServer and stops both in its finally block.
 */
package com.jd.lib.link.device_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.bind.activity.BindActivity;
import com.jd.lib.link.common.jsbridge.Html5Adapter;
import com.jd.lib.link.device_details.activity.DeviceDetailActivity;
import com.jd.lib.link.device_details.activity.DeviceSettingActivity;
import com.jd.lib.link.device_details.model.DeviceSetingParams;
import com.jd.lib.link.devicemanager.activity.DeviceManagerActivity;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.jingdong.common.ui.JDDialog;

import linkstubs.CommandServer;
import linkstubs.HostUser;
import linkstubs.SmartCloud;
import linkstubs.SpeakerCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    /**
     * Recreated by setUp for each test, so devices and function overrides from one test do not
     * carry into the next.
     */
    private SmartCloud cloud;

    @Before
    public void setUp() throws Exception {
        HostUser.signIn(LinkApplication.getAppContext(), "user1", "tgt1", "sys1");
        cloud = new SmartCloud().start();
        cloud.addUserDevice("101", "Lamp", 1, "user1", "1");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Builds the intent the detail screen reads: feed_id picks the cloud record, and the tests
     * pass type 1 for plain devices and 2 for the speaker, with from always 20.
     */
    private static Intent detail(String feedId, int type, int from) {
        return new Intent(LinkApplication.getAppContext(), DeviceDetailActivity.class)
                .putExtra("feed_id", feedId).putExtra("type", type).putExtra("from", from);
    }

    /** The page's side of the bridge: one message to native code. */
    private static void send(WebView webView, String handler, String data, String callbackId) throws Exception {
        ((Html5Adapter) webView.getTag()).getWebViewBridge().send(new JSONObject().put("handlerName", handler)
                .put("data", data).put("callbackId", callbackId).toString());
    }

    /**
     * Cache files hold Base64 text, so the bytes are decoded before being read as UTF-8. A missing
     * or unreadable file yields an empty string, which lets wait conditions poll before the file
     * exists.
     */
    private static String cachedText(File file) {
        try {
            return new String(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Whether what the page was given last holds part. */
    private static boolean answered(WebView webView, String part) {
        // The last loaded URL is null until something has been loaded, hence the null check before
        // contains.
        String last = shadowOf(webView).getLastLoadedUrl();
        return last != null && last.contains(part);
    }

    @Test
    public void loadsThePageAndCarriesItsRequests() throws Exception {
        DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class, detail("101", 1, 20)).setup().get();
        final WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The page URL is SmartCloud.PAGE followed by the feed id, PAGE + 101 here.
        Wait.until("the page", () -> (SmartCloud.PAGE + "101").equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("Lamp", activity.getTitleView().getText().toString());

        // The data field is itself a JSON string, so the stream array is escaped twice; after the
        // reply, the cloud's power stream must read 1.
        send(webView, "handleRequest", "{\"type\":\"controlDevice\",\"data\":\"[{\\\"stream_id\\\":\\\"power\\\",\\\"current_value\\\":\\\"1\\\"}]\"}", "cb1");
        Wait.until("the control reply", () -> answered(webView, "cb1"));
        assertEquals("1", cloud.streamValue("101", "power"));

        send(webView, "handleRequest", "{\"type\":\"initDeviceData\"}", "cb2");
        // Requires both the callback id and the device name, showing that the reply carried the
        // cached detail and not just an acknowledgement.
        Wait.until("the cached detail", () -> answered(webView, "cb2") && answered(webView, "Lamp"));
        // without the cache the page still gets its answer, an empty one
        for (File file : new File(activity.getCacheDir(), "logs").listFiles()) file.delete();
        send(webView, "handleRequest", "{\"type\":\"initDeviceData\"}", "cb4");
        Wait.until("the answer without a cache", () -> answered(webView, "cb4"));

        // Mimics a pushed snapshot for 101 with status 0. The activity is expected to forward it
        // to the page as a javascript:onReceive call and to update its description text.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("message_ACTION").putExtra("snapshot",
                "{\"header\":{\"code\":\"snapshot\"},\"body\":{\"feed_id\":\"101\",\"data\":{\"result\":{\"status\":\"0\",\"streams\":\"[]\"}}}}"));
        Wait.until("the pushed snapshot", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onReceive("));
        assertEquals("设备不在线", activity.getDescView().getText().toString());

        send(webView, "showAlert", "{\"messageTitle\":\"Sure?\",\"messageYes\":\"Yes\",\"messageNo\":\"No\"}", "cb3");
        // The alert answers cb3 with responseData 1 once its positive button is clicked; the
        // escaped quotes match the doubly encoded JSON inside the loaded URL.
        Wait.until("the alert", () -> ShadowDialog.getLatestDialog() instanceof JDDialog);
        ((JDDialog) ShadowDialog.getLatestDialog()).posButton.performClick();
        Wait.until("the answer", () -> answered(webView, "cb3") && answered(webView, "\\\"responseData\\\":\\\"1\\\""));

        // a title button the page configures calls the page's function
        send(webView, "handleRequest", "{\"type\":\"configActionBar\",\"data\":{\"what\":[\"button2\"],"
                + "\"display\":[\"Share\"],\"callBackName\":[\"share\"]}}", "");
        Wait.until("the page's button", () -> activity.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.button2).performClick();
        // The callBackName share must turn into exactly this URL when the configured button2 is
        // clicked.
        assertEquals("javascript:share();", shadowOf(webView).getLastLoadedUrl());

        // with no network the page asking for its type still gets an answer
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(webView, "handleRequest", "{\"type\":\"getNetworkType\"}", "cb5");
        Wait.until("the network type", () -> answered(webView, "cb5"));

        send(webView, "handleRequest", "{\"type\":\"closeWindow\"}", "");
        Wait.until("closed", activity::isFinishing);
    }

    @Test
    public void aFailedOrEmptyDetailIsReported() throws Exception {
        // Replaces the stub's getFeedDetail handler with an error reply, which the screen must
        // report with its failure toast.
        cloud.functions.put("getFeedDetail", (body, pin) -> SmartCloud.error("3001", "busy"));
        Robolectric.buildActivity(DeviceDetailActivity.class, detail("101", 1, 20)).setup();
        Wait.until("the failure", () -> "数据请求失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Resetting the toast shadow keeps the second wait from passing on the first test's toast.
        ShadowToast.reset();
        // A success reply with a null result must produce the same failure toast as an error.
        cloud.functions.put("getFeedDetail", (body, pin) -> SmartCloud.ok(null));
        Robolectric.buildActivity(DeviceDetailActivity.class, detail("101", 1, 20)).setup();
        Wait.until("the empty detail's failure", () -> "数据请求失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aSpeakersMessagesReachItsPage() throws Exception {
        cloud.addUserSpeaker("301", "Speaker", "vb1", "user1");
        SpeakerCloud speakers = new SpeakerCloud().start();
        CommandServer server = new CommandServer();
        try {
            speakers.addUser("user1", "tgt1", "u1");
            speakers.addSpeaker("vb1", "SN1", "u1");
            CommandServer.Speaker speaker = server.addSpeaker("vb1", "SN1");
            speaker.singerId = "s1";
            speakers.singers.put("s1", new JSONObject().put("singerid", "s1").put("name", "Singer One"));
            // Points the speaker cloud at the local CommandServer and its key, so speaker commands
            // from the app reach this server.
            speakers.setCommandServer("127.0.0.1", server.port(), CommandServer.KEY);
            DeviceDetailActivity activity = Robolectric.buildActivity(DeviceDetailActivity.class, detail("vb1", 2, 20)).setup().get();
            final WebView webView = (WebView) activity.findViewById(R.id.webView);
            Wait.until("the speaker page", () -> (SmartCloud.PAGE + "vb1").equals(shadowOf(webView).getLastLoadedUrl()));
            // the speaker is selected once the detail cached a message with its voice command page
            File cached = new File(new File(activity.getCacheDir(), "logs"), HashUtils.hash("user1_vb1"));
            Wait.until("the speaker selected", () -> cachedText(cached).contains("voiceCommandUrl"));
            send(webView, "handleRequest", "{\"type\":\"registerHandler\",\"data\":\"receiveDingDongDetail\"}", "");
            // the page asks for the state: the speaker's answer reaches it with the state and the name,
            // and once the singer was looked up, with the singer
            String askState = "{\"type\":\"controlDevice\",\"data\":\"[\\\"{\\\\\\\"cmd\\\\\\\":\\\\\\\"getcurrentvboxstate\\\\\\\"}\\\"]\"}";
            send(webView, "handleRequest", askState, "");
            Wait.until("the speaker's state on the page", () -> answered(webView, "receiveDingDongDetail") && answered(webView, "vb1")
                    && answered(webView, "devicename") && answered(webView, "Speaker") && answered(webView, "currentState"));
            send(webView, "handleRequest", askState, "");
            Wait.until("the singer on the page", () -> answered(webView, "receiveDingDongDetail") && answered(webView, "Singer One"));
            // a song with no singer clears it; the singer's next song is looked up again
            speaker.singerId = "";
            send(webView, "handleRequest", askState, "");
            Wait.until("no singer on the page", () -> answered(webView, "receiveDingDongDetail") && !answered(webView, "Singer One"));
            speaker.singerId = "s1";
            send(webView, "handleRequest", askState, "");
            // Lets 1.5 seconds pass after the request so the singer lookup it triggers can finish
            // before the state is asked for again.
            long lookedUp = System.currentTimeMillis() + 1500;
            Wait.until("the singer's lookup", () -> System.currentTimeMillis() > lookedUp);
            send(webView, "handleRequest", askState, "");
            Wait.until("the singer again", () -> answered(webView, "receiveDingDongDetail") && answered(webView, "Singer One"));
        } finally {
            server.stop();
            speakers.stop();
        }
    }

    @Test
    public void settingsReNetworkOrUnbindTheDevice() throws Exception {
        // Type 1, feed id 101 and name Lamp; from 10 is set separately through its setter.
        DeviceSetingParams params = new DeviceSetingParams(1, "101", "product-1", "Lamp", "", "", "");
        params.setFrom(10);
        DeviceSettingActivity activity = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent(LinkApplication.getAppContext(), DeviceSettingActivity.class).putExtra("deviceSetingParams", params)).setup().get();
        // re-networking opens the bind screen for this device
        activity.findViewById(R.id.layout1).performClick();
        Intent bind = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("101", bind.getStringExtra("id"));

        // The unbind dialog confirms through its negative button. The screen must then clear the
        // cloud owner, finish, and start DeviceManagerActivity.
        activity.findViewById(R.id.btn_unbind).performClick();
        ((JDDialog) ShadowDialog.getLatestDialog()).negButton.performClick();
        Wait.until("the unbind", () -> "".equals(cloud.devices.get("101").optString("owner")) && activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceManagerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(cloud.devices.get("101").optString("owner").isEmpty());
    }
}
