package com.solvirio.dingdong.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.lib.link.Wait;

import linkstubs.SpeakerDevice;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class DingDongApLinkTest extends SpeakerWifiBase {

    @Test
    public void provisionsANewSpeakerThroughItsAccessPoint() throws Exception {
        // An empty owner marks the speaker as not yet bound.
        cloud.addSpeaker("vb9", "SN9", "");
        SpeakerDevice speaker = new SpeakerDevice("127.0.0.2", "vb9", "SN9", HOME_BSSID);
        try {
            signIn();
            // two speakers wait for provisioning: the link callback picks the first
            shadowOf(wifi).setScanResults(Arrays.asList(ap("VBOX-SN9", "66:55:44:33:22:11"), ap("home", HOME_BSSID),
                    ap("VBOX-SN8", "66:55:44:33:22:12")));
            api.startLink("home", "wifi-pass");
            // onWifi gives home network id 1, so any other enabled id means the SDK switched away
            // from home.
            Wait.until("joining the speaker's access point", () -> shadowOf(wifi).getLastEnabledNetwork() != null
                    && shadowOf(wifi).getLastEnabledNetwork().first != 1);
            onWifi("VBOX-SN9", "66:55:44:33:22:11", true);
            Wait.until("the bind", () -> link.contains("bound vb9"));
            // The callback received only the two VBOX- names, in scan order; it returns 0.
            assertTrue(link.contains("multi [VBOX-SN9, VBOX-SN8]"));
            assertEquals("u1", cloud.speakers.get("vb9").getString("owner"));
            assertTrue(speaker.provisioned.getString("params").contains("wifi-pass"));
            // the bind ends the link: its timeout reports no failure
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
            assertTrue(link.stream().noneMatch(e -> e.startsWith("failed")));
        } finally {
            speaker.stop();
        }
    }
}
