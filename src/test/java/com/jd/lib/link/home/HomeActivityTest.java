/*
 * Tests the home device list against a SmartCloud stub in which user1 owns Lamp with status 1 and
 * Fridge with status 0, while user2 owns a device that must never appear. One test reads row texts
 * from the adapter, and one clicks a row's power switch and checks the cloud stream. A third feeds
 * pushed snapshots through a local broadcast, waits for the message dot, and checks the intent a
 * row click starts. tearDown ends the activity only when a test created one, then stops the stub.
 */
package com.jd.lib.link.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.Wait;
import com.jd.lib.link.device_details.activity.DeviceDetailActivity;
import com.jd.lib.link.home.model.DeviceModel;
import com.jd.lib.link.home.model.Stream;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SmartCloud cloud;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        HostUser.signIn(LinkApplication.getAppContext(), "user1", "tgt1", "sys1");
        cloud = new SmartCloud().start();
        cloud.addUserDevice("101", "Lamp", 1, "user1", "1");
        cloud.addUserDevice("102", "Fridge", 1, "user1", "0");
        // Owned by user2, so every count below excludes it.
        cloud.addUserDevice("201", "Not mine", 1, "user2", "1");
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before building the activity, so it is checked
        // before the lifecycle calls.
        if (controller != null) controller.pause().stop().destroy();
        cloud.stop();
    }

    /**
     * Reads the text of one TextView in a row view, whether it comes from getView or from a
     * laid-out child.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersDevicesWithTheirOnlineState() throws Exception {
        // a speaker keeps the list's state until the speaker cloud tells another
        cloud.addUserSpeaker("301", "Speaker", "vb1", "user1");
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.listView);
        // Three rows means the two devices plus the speaker, which sits at position 2 and must
        // still show the online text.
        Wait.until("the devices", () -> list.getAdapter().getCount() == 3);
        assertEquals("设备在线", text(list.getAdapter().getView(2, null, list), R.id.online_sta));
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("Lamp", text(first, R.id.device_name));
        assertEquals("设备在线", text(first, R.id.online_sta));
        assertEquals("Fridge", text(second, R.id.device_name));
        assertEquals("设备离线", text(second, R.id.online_sta));
    }

    @Test
    public void thePowerSwitchChangesTheDeviceInTheCloud() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        final ListView list = (ListView) home.findViewById(R.id.listView);
        // The child count only reaches 2 once rows are laid out, which the click below needs; the
        // adapter count alone would not ensure that.
        Wait.until("the devices", () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.power_state).performClick();
        // Reads the activity's own model, so the wait ends only after the app has recorded the new
        // power value.
        Wait.until("the power switched on", () -> "1".equals(power(home.getDeviceList().get(0))));
        assertEquals("1", cloud.streamValue("101", "power"));
    }

    /**
     * Returns the value of the stream with id power in the model's snapshot, or null when there is
     * none.
     */
    private static String power(DeviceModel model) {
        for (Stream stream : model.getSnap_shot()) {
            if ("power".equals(stream.getStream_id())) return stream.getValue();
        }
        return null;
    }

    @Test
    public void rowsFollowPushedSnapshotsTheDotFollowsMessagesAndARowOpensTheDetail() throws Exception {
        // Three pending messages for user1 must make the red dot visible.
        cloud.messages.put("user1", 3);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        final ListView list = (ListView) home.findViewById(R.id.listView);
        Wait.until("the devices and the message dot", () -> list.getChildCount() == 2
                && home.findViewById(R.id.redpoint).getVisibility() == View.VISIBLE);

        // what the push socket relays: the fridge came on line
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("message_ACTION").putExtra("snapshot",
                "{\"header\":{\"code\":\"snapshot\"},\"body\":{\"feed_id\":\"102\",\"data\":{\"result\":{\"status\":\"1\","
                        + "\"streams\":\"[{\\\"stream_id\\\":\\\"power\\\",\\\"current_value\\\":\\\"1\\\"}]\"}}}}"));
        Wait.until("the fridge on line", () -> "设备在线".equals(text(list.getChildAt(1), R.id.online_sta)));
        // a push without a body changes nothing
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("message_ACTION").putExtra("snapshot", "{\"header\":{}}"));
        // Idling the main looper delivers the bodiless push before the assertion, so an unchanged
        // row shows that it was ignored.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("设备在线", text(list.getChildAt(1), R.id.online_sta));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("feed_id"));
        // A row opens the detail with its feed id and from set to 20, the same extras
        // DeviceDetailTest builds.
        assertEquals(20, detail.getIntExtra("from", 0));
    }
}
