/*
 * Drives a speaker product through the bind screen from start to finish. A SmartCloud stub and a
 * fake speaker device are started, and the Wi-Fi scan is seeded with one access point named after
 * the speaker's serial. The activity is then walked through its buttons, and the service it asks
 * for is run by hand through a ServiceController. The test waits for the app to join that access
 * point, reports the network as connected, and checks both the on-screen tally and the owner
 * recorded in the inherited speaker cloud. The finally block stops the service, the device and the
 * stub even when an assertion fails.
 */
package com.jd.lib.link.bind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.bind.activity.BindActivity;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.bind.service.BindDeviceService;
import com.solvirio.dingdong.ai.SpeakerWifiBase;

import linkstubs.HostUser;
import linkstubs.SmartCloud;
import linkstubs.SpeakerDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

public class BindSpeakerTest extends SpeakerWifiBase {

    @Test
    public void aSpeakerProductIsProvisionedThroughItsAccessPointAndBound() throws Exception {
        HostUser.signIn(context, "user1", "tgt1", "sys1");
        cloud.addUser("user1", "tgt1", "u1");
        // The speaker starts with an empty owner, so the final check for u1 can only pass if
        // binding wrote it.
        cloud.addSpeaker("vb9", "SN9", "");
        SmartCloud smart = new SmartCloud().start();
        SpeakerDevice speaker = new SpeakerDevice("127.0.0.2", "vb9", "SN9", HOME_BSSID);
        // The service is only created here; it runs once the start intent recorded from the
        // activity is replayed, because Robolectric records started services instead of starting
        // them.
        ServiceController<BindDeviceService> service = Robolectric.buildService(BindDeviceService.class).create();
        try {
            smart.addProduct("P2", "Speaker", 2, 1);
            shadowOf(wifi).setScanResults(Collections.singletonList(ap("VBOX-SN9", "66:55:44:33:22:11")));
            ProductModel product = new Gson().fromJson("{\"product_uuid\":\"P2\",\"product_name\":\"Speaker\",\"type\":2}", ProductModel.class);
            BindActivity activity = Robolectric.buildActivity(BindActivity.class,
                    new Intent(context, BindActivity.class).putExtra("product", product)).setup().get();
            activity.findViewById(R.id.btn_ok).performClick();
            ((EditText) activity.findViewById(R.id.tv_ssid)).setText("home");
            ((EditText) activity.findViewById(R.id.ed_password)).setText("wifi-pass");
            activity.findViewById(R.id.btn_config).performClick();
            // getNextStartedService hands back the intent produced by the config click, and
            // startCommand is what actually runs the bind service with it.
            service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 1);

            Wait.until("joining the speaker's access point", () -> shadowOf(wifi).getLastEnabledNetwork() != null
                    && shadowOf(wifi).getLastEnabledNetwork().first != 1);
            onWifi("VBOX-SN9", "66:55:44:33:22:11", true);
            Wait.until("the speaker bound", () -> activity.findViewById(R.id.layout_content).isShown());
            // Expects one success and zero failures, built from the same string resources the
            // activity formats its result with.
            assertEquals(activity.getString(R.string.add_device_bind_res_ok) + " 1 / " + activity.getString(R.string.add_device_bind_res_fail) + " 0",
                    ((TextView) activity.findViewById(R.id.tv_result)).getText().toString());
            assertEquals("u1", cloud.speakers.get("vb9").getString("owner"));
        } finally {
            service.destroy();
            speaker.stop();
            smart.stop();
        }
    }
}
