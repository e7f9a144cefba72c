/*
 * Checks DingDongApi account calls against a local SpeakerCloud in which alice/secret belongs to
 * user u1. A SpeakerRecorder is added as the singleton's cloud callback in setUp and removed in
 * tearDown, so results arrive as text lines such as "init 0" that the tests wait for. init returns
 * true even when login fails; the outcome comes only through the callback, with codes 0 for
 * success, 1 for a wrong password and 2 for an unreachable cloud.
 */
package com.solvirio.dingdong.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.lib.link.LinkApplication;

import linkstubs.SpeakerCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DingDongAccountTest {

    private SpeakerCloud cloud;
    private final SpeakerRecorder recorder = new SpeakerRecorder();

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
        // Owned by another user, so the query below lists only vb1 and vb2.
        cloud.addSpeaker("vb3", "SN3", "someone else");
        cloud.singers.put("s1", new JSONObject().put("singerid", "s1").put("name", "Singer One"));
        DingDongApi api = DingDongApi.getInstance();

        assertTrue(api.init(LinkApplication.getAppContext(), "alice", "secret", SpeakerCloud.URL));
        recorder.await("init 0");
        assertEquals("u1", api.mUserId);
        // the speaker app is not installed: nothing is opened
        api.launchDingDongApp();

        api.queryVBoxes();
        recorder.await("boxes vb1/SN1 vb2/SN2");

        api.selectVbox("vb2");
        // The error-info part of the select result carries the selected vbox id.
        recorder.await("select 0 vb2");

        api.getSingerInfoById("s1");
        recorder.awaitStart("singer 0 ", "Singer One");

        api.resetVbox();
        // The reset acts on the selected vb2: its result names SN2, and the cloud clears the owner
        // to "".
        recorder.await("reset 0 reset SN2");
        assertEquals("", cloud.speakers.get("vb2").getString("owner"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        assertTrue(DingDongApi.getInstance().init(LinkApplication.getAppContext(), "alice", "wrong", SpeakerCloud.URL));
        recorder.await("init 1");
        // an unreachable cloud is a network error
        cloud.stop();
        // Same correct credentials as before, but with the cloud stopped the result code becomes
        // 2.
        assertTrue(DingDongApi.getInstance().init(LinkApplication.getAppContext(), "alice", "secret", SpeakerCloud.URL));
        recorder.await("init 2");
    }
}
