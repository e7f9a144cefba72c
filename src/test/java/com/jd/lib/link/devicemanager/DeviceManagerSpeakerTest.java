/*
 * Checks how the device manager handles a bound speaker. The SmartCloud stub is linked to the
 * inherited speaker cloud, and a cache file for the speaker is created beforehand. The screen must
 * select the speaker's box, recorded as the event select 0 vb1. Unbinding must clear the owner in
 * the speaker cloud and delete the cache file, leaving the empty state. After a plain device is
 * added and the screen is paused and resumed, only that device may be listed.
 */
package com.jd.lib.link.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.devicemanager.activity.DeviceManagerActivity;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.jingdong.common.ui.JDDialog;
import com.solvirio.dingdong.ai.SpeakerWifiBase;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class DeviceManagerSpeakerTest extends SpeakerWifiBase {

    @Test
    public void selectingTheSpeakerSelectsItsBoxAndUnbindingResetsIt() throws Exception {
        HostUser.signIn(context, "user1", "tgt1", "sys1");
        cloud.addUser("user1", "tgt1", "u1");
        cloud.addSpeaker("vb1", "SN1", "u1");
        server.addSpeaker("vb1", "SN1");
        SmartCloud smart = new SmartCloud().start();
        try {
            // The speaker record added next refers to vb1, which exists only in the inherited
            // speaker cloud.
            smart.speakerCloud = cloud;
            smart.addUserSpeaker("301", "Speaker", "vb1", "user1");
            // Named like the detail cache, by hashing user1_vb1; it must exist first so the later
            // check proves that unbinding deleted it.
            File cache = new File(new File(context.getCacheDir(), "logs"), HashUtils.hash("user1_vb1"));
            cache.getParentFile().mkdirs();
            assertTrue(cache.createNewFile());

            ActivityController<DeviceManagerActivity> controller = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
            DeviceManagerActivity activity = controller.get();
            Wait.until("the speaker's box selected", () -> recorder.events.contains("select 0 vb1"));

            activity.findViewById(R.id.tv_unbind).performClick();
            ((JDDialog) ShadowDialog.getLatestDialog()).negButton.performClick();
            Wait.until("the empty state", () -> activity.findViewById(R.id.empty_data_layout).getVisibility() == View.VISIBLE);
            assertEquals("", cloud.speakers.get("vb1").getString("owner"));
            assertTrue(!cache.exists());

            // reloaded, the screen lists the user's other device and not the reset speaker
            smart.addUserDevice("101", "Lamp", 1, "user1", "1");
            // Pausing and resuming makes the screen reload, which is when the newly added Lamp can
            // appear.
            controller.pause().resume();
            Wait.until("the reloaded cards", () -> activity.findViewById(R.id.layout_dev_content).getVisibility() == View.VISIBLE
                    && "Lamp".equals(activity.getNameView().getText().toString()));
            // A count of one shows the reset speaker is not listed next to Lamp.
            assertEquals(1, activity.getAdapter().getItemCount());
        } finally {
            smart.stop();
        }
    }
}
