package com.solvirio.dingdong.ai;

import static org.junit.Assert.assertTrue;

import com.jd.lib.link.Wait;

import linkstubs.CommandServer;
import linkstubs.SpeakerDevice;

import org.junit.Test;

public class DingDongLanTest extends SpeakerWifiBase {

    @Test
    public void commandsGoOverTheLanLinkAndOverTheCloudWithoutWifi() throws Exception {
        cloud.addSpeaker("vb1", "SN1", "u1");
        CommandServer.Speaker cloudSide = server.addSpeaker("vb1", "SN1");
        SpeakerDevice speaker = new SpeakerDevice("127.0.0.2", "vb1", "SN1", HOME_BSSID);
        try {
            signIn();
            api.selectVbox("vb1");
            recorder.await("select 0 vb1");
            Wait.until("the LAN command", () -> {
                // The predicate itself sends the command while nothing has reached the LAN side,
                // so the wait keeps sending until the LAN link carries one.
                if (speaker.lanCommands.isEmpty()) api.control("{\"cmd\":\"play\",\"params\":\"lan-song\"}");
                return speaker.lanCommands.size() > 0;
            });
            recorder.awaitStart("message ", "lan-song");
            // once the link is up, commands take it and not the cloud (ones sent before it was up
            // went over the cloud)
            api.control("{\"cmd\":\"play\",\"params\":\"lan-again\"}");
            Wait.until("the next LAN command", () -> speaker.lanCommands.toString().contains("lan-again"));
            // The server-side speaker's last play value is not lan-again.
            assertTrue(!"lan-again".equals(cloudSide.controls.get("play")));

            // A null BSSID and no active network; the SSID is not a VBOX- name, so it gets network
            // id 1.
            onWifi("<unknown ssid>", null, false);
            Wait.until("the LAN link dropped", () -> {
                // Sent again on each poll until the server-side speaker records it.
                api.control("{\"cmd\":\"play\",\"params\":\"cloud-song\"}");
                return "cloud-song".equals(cloudSide.controls.get("play"));
            });
        } finally {
            speaker.stop();
        }
    }
}
