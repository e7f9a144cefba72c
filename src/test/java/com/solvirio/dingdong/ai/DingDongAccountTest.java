package com.solvirio.dingdong.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;
import com.jd.lib.link.utils.BaseDeviceController;
import com.solvirio.dingdong.wifi.VBoxInfo;

import linkstubs.SpeakerCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DingDongAccountTest {

    /** What the SDK reported, one line an event. */
    static class Recorder extends BaseDeviceController {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onInitResult(int ret, String errinfo) {
            events.add("init " + ret);
        }

        @Override
        public void onQryVBoxResult(List<VBoxInfo> list) {
            StringBuilder ids = new StringBuilder("boxes");
            if (list != null) for (VBoxInfo info : list) ids.append(' ').append(info.vboxid).append('/').append(info.sn);
            events.add(ids.toString());
        }

        @Override
        public void onSelectVboxResult(int ret, String errinfo) {
            events.add("select " + ret + " " + errinfo);
        }

        @Override
        public void onResetResult(int ret, String errinfo) {
            events.add("reset " + ret + " " + errinfo);
        }

        @Override
        public void onGetSingerInfo(int ret, String errinfo) {
            events.add("singer " + ret + " " + errinfo);
        }

        void await(String event) {
            Wait.until(event, () -> events.contains(event));
        }
    }

    private SpeakerCloud cloud;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        cloud = new SpeakerCloud().start();
        cloud.addUser("alice", "secret", "u1");
        DingDongApi.getInstance().addCloudCallback(recorder);
    }

    @After
    public void tearDown() {
        DingDongApi.getInstance().removeIDDCloudCallback(recorder);
        cloud.stop();
    }

    @Test
    public void logsInAndManagesTheAccountsSpeakers() throws Exception {
        cloud.addSpeaker("vb1", "SN1", "u1");
        cloud.addSpeaker("vb2", "SN2", "u1");
        cloud.addSpeaker("vb3", "SN3", "someone else");
        cloud.singers.put("s1", new JSONObject().put("singerid", "s1").put("name", "Singer One"));
        DingDongApi api = DingDongApi.getInstance();

        assertTrue(api.init(LinkApplication.getAppContext(), "alice", "secret", SpeakerCloud.URL));
        recorder.await("init 0");
        assertEquals("u1", api.mUserId);

        api.queryVBoxes();
        recorder.await("boxes vb1/SN1 vb2/SN2");

        api.selectVbox("vb2");
        recorder.await("select 0 vb2");

        api.getSingerInfoById("s1");
        Wait.until("the singer", () -> recorder.events.stream().anyMatch(e -> e.startsWith("singer 0 ") && e.contains("Singer One")));

        api.resetVbox();
        recorder.await("reset 0 reset SN2");
        assertEquals("", cloud.speakers.get("vb2").getString("owner"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        assertTrue(DingDongApi.getInstance().init(LinkApplication.getAppContext(), "alice", "wrong", SpeakerCloud.URL));
        recorder.await("init 1");
    }
}
