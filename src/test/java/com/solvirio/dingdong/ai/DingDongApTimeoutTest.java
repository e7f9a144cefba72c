/*
 * With only the home network in the scan, getWifiList must report it as "home/<BSSID>" inside the
 * link line. A startLink that no speaker answers must end, after 91 seconds of main-looper time,
 * in onBindFailed carrying AP_LINK_TIMEOUT as its error info.
 */
package com.solvirio.dingdong.ai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jd.lib.link.Wait;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

public class DingDongApTimeoutTest extends SpeakerWifiBase {

    @Test
    public void aSpeakerThatNeverAnswersEndsInBindFailedAndTheWifiListIsReported() {
        signIn();
        shadowOf(wifi).setScanResults(Collections.singletonList(ap("home", HOME_BSSID)));
        api.getWifiList();
        Wait.until("the Wi-Fi list", () -> link.stream().anyMatch(e -> e.startsWith("wifi ") && e.contains("home/" + HOME_BSSID)));

        api.startLink("home", "wifi-pass");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        Wait.until("the failure", () -> link.contains("failed " + DingDongApi.AP_LINK_TIMEOUT));
    }
}
