/*
 * Walks the device manager screen from two bound devices down to its empty state and back, against
 * a SmartCloud stub where user1 owns Lamp 101 and Fridge 102. Each unbind goes through the
 * confirmation dialog in a shared helper, and the cloud record's owner is checked afterwards.
 * tearDown runs the controller through pause, stop and destroy before stopping the stub, so every
 * test must assign controller.
 */
package com.jd.lib.link.devicemanager;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.devicemanager.activity.DeviceManagerActivity;
import com.jingdong.common.ui.JDDialog;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerActivityTest {

    private SmartCloud cloud;
    /**
     * Kept as a field so tearDown can end the activity's lifecycle and the test can pause and
     * resume it.
     */
    private ActivityController<DeviceManagerActivity> controller;

    @Before
    public void setUp() throws Exception {
        HostUser.signIn(LinkApplication.getAppContext(), "user1", "tgt1", "sys1");
        cloud = new SmartCloud().start();
        cloud.addUserDevice("101", "Lamp", 1, "user1", "1");
        cloud.addUserDevice("102", "Fridge", 1, "user1", "0");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        cloud.stop();
    }

    private void unbindSelected(DeviceManagerActivity activity) {
        // Unbinds whichever device is currently selected; in this dialog the negative button is
        // the one that confirms.
        activity.findViewById(R.id.tv_unbind).performClick();
        ((JDDialog) ShadowDialog.getLatestDialog()).negButton.performClick();
    }

    @Test
    public void showsTheCardsAndUnbindsDownToTheEmptyStateAndBack() throws Exception {
        controller = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        final DeviceManagerActivity activity = controller.get();
        Wait.until("the cards", () -> activity.getAdapter().getItemCount() == 2);
        Wait.until("the selected name", () -> "Lamp".equals(activity.getNameView().getText().toString()));
        assertEquals("2026-12-01 10:00:00", activity.getTimeView().getText().toString());

        unbindSelected(activity);
        // After Lamp is unbound, one card must remain and selection must move on to Fridge.
        Wait.until("one card left", () -> activity.getAdapter().getItemCount() == 1);
        assertEquals("", cloud.devices.get("101").getString("owner"));
        Wait.until("the next device selected", () -> "Fridge".equals(activity.getNameView().getText().toString()));

        unbindSelected(activity);
        Wait.until("the empty state", () -> activity.findViewById(R.id.empty_data_layout).getVisibility() == View.VISIBLE);

        // A device added after the empty state is only expected to appear once pause and resume
        // make the screen reload its list.
        cloud.addUserDevice("103", "Purifier", 1, "user1", "1");
        controller.pause().resume();
        Wait.until("the cards again", () -> activity.findViewById(R.id.layout_dev_content).getVisibility() == View.VISIBLE
                && activity.getAdapter().getItemCount() == 1);
        // Both the content layout and the empty layout are checked, so the screen must switch back
        // fully rather than show both.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_data_layout).getVisibility());
    }
}
