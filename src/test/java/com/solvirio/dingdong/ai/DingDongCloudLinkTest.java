package com.solvirio.dingdong.ai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;

import linkstubs.CommandServer;
import linkstubs.SpeakerCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DingDongCloudLinkTest {

    private SpeakerCloud cloud;
    /** One command server for the run: the SDK keeps its address once it has it, as a phone would. */
    private static CommandServer server;
    private CommandServer.Speaker speaker;
    private final SpeakerRecorder recorder = new SpeakerRecorder();
    private final DingDongApi api = DingDongApi.getInstance();

    @Before
    public void setUp() throws Exception {
        // the phone's Wi-Fi, as Robolectric's shadow gives it: the SDK names its commands by the address
        WifiManager wifi = (WifiManager) LinkApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // Created on first use and kept in the static field, so later tests reuse the same server
        // and port.
        if (server == null) server = new CommandServer();
        speaker = server.addSpeaker("vb1", "SN1");
        cloud = new SpeakerCloud().start();
        cloud.addUser("alice", "secret", "u1");
        cloud.addSpeaker("vb1", "SN1", "u1");
        cloud.setCommandServer("127.0.0.1", server.port(), CommandServer.KEY);
        api.addCloudCallback(recorder);
        api.init(LinkApplication.getAppContext(), "alice", "secret", SpeakerCloud.URL);
        recorder.await("init 0");
        // The SDK must first reach connect state 2 before a vbox is selected.
        Wait.until("the command link", () -> api.getConnectState() == 2);
        api.selectVbox("vb1");
        recorder.await("select 0 vb1");
    }

    @After
    public void tearDown() throws Exception {
        api.removeIDDCloudCallback(recorder);
        cloud.stop();
    }

    @Test
    public void carriesCommandsToTheSpeakerAndItsAnswersBack() {
        api.queryDstConnState(Collections.singletonList("vb1"));
        recorder.await("query vb1 1");

        api.control("{\"cmd\":\"play\",\"params\":\"song-7\"}");
        recorder.awaitStart("message ", "song-7");
        // The control JSON's cmd and params reach the server-side speaker as the entry play →
        // song-7.
        assertEquals("song-7", speaker.controls.get("play"));

        api.setParam("timezone", "8");
        recorder.await("set timezone 8");
        api.getParam("timezone");
        // The get returns the 8 stored by the set just before it.
        recorder.await("get timezone 8");

        api.sleep();
        // sleep must bring current state 2 and wakeup state 3.
        Wait.until("asleep", () -> api.getCurrentState() == 2);
        api.wakeup();
        Wait.until("awake", () -> api.getCurrentState() == 3);
    }

    @Test
    public void reconnectsWhenTheServerDropsTheLink() throws Exception {
        Wait.until("a login", () -> server.logins > 0);
        // Baselines taken before the drop, because earlier tests may already have logged in on the
        // shared server.
        int logins = server.logins;
        long connected = recorder.count("connected");
        server.dropLinks();
        // Both a new server login and a new "connected" callback are required.
        Wait.until("the reconnection", () -> server.logins > logins && recorder.count("connected") > connected);
    }
}
