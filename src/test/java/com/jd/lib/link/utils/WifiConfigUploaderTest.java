/*
 * Checks how WifiConfigUploader reports configuration stats to a local SmartCloud. A direct upload
 * must arrive as one record with the given fields. Uploads made while no cloud is running must
 * each be written as a .wifidata file in the signed-in user's cache folder, then sent and removed
 * by uploadCachedData. signIn reads the private static cacheDirPath by reflection, so that
 * cached() lists the folder the uploader actually uses.
 */
package com.jd.lib.link.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.Wait;

import linkstubs.HostUser;
import linkstubs.SmartCloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigUploaderTest {

    private File cacheDir;

    @Before
    public void signIn() throws Exception {
        HostUser.signIn(LinkApplication.getAppContext(), "user1", "tgt1", "sys1");
        // the uploader keeps the cache folder of the first app it met; each test has its own app
        Field path = WifiConfigUploader.class.getDeclaredField("cacheDirPath");
        path.setAccessible(true);
        // The path is concatenated with no separator added, so the read value must already end in
        // one; the result is <cacheDirPath>user1/wifidata.
        cacheDir = new File(path.get(null) + "user1/wifidata");
    }

    @Test
    public void uploadsTheStageToTheCloud() throws Exception {
        SmartCloud cloud = new SmartCloud().start();
        try {
            // Taken before the upload, so recTime must be at or after this moment.
            long before = System.currentTimeMillis();
            WifiConfigUploader.create("uuid-1", 1).uploadStats(LinkApplication.getAppContext(), "stage", "found", "none", "42");
            Wait.until("the stat", () -> cloud.wifiStats.size() == 1);
            JSONObject stat = cloud.wifiStats.get(0);
            assertEquals("uuid-1", stat.getString("proUuid"));
            assertEquals("found", stat.getString("stage"));
            // The feed id is passed as the string "42" but is read back from the record as the
            // number 42.
            assertEquals(42, stat.getLong("feedId"));
            assertEquals(1, stat.getInt("bindType"));
            assertTrue(stat.getLong("recTime") >= before);
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void cachesWhileTheCloudIsDownAndSendsThemLater() throws Exception {
        // No SmartCloud is started yet, so every upload from this uploader fails.
        WifiConfigUploader uploader = WifiConfigUploader.create("uuid-2", 2);
        // five failures at once: each is cached on its own
        for (int i = 0; i < 5; i++) {
            uploader.uploadStats(LinkApplication.getAppContext(), "stage", "failed", "timeout", null);
        }
        Wait.until("the cached stats", () -> cached().length == 5);

        SmartCloud cloud = new SmartCloud().start();
        try {
            uploader.uploadCachedData();
            // Both conditions together: all five records reached the cloud and every cache file is
            // gone.
            Wait.until("the sent stats", () -> cloud.wifiStats.size() == 5 && cached().length == 0);
            assertEquals("uuid-2", cloud.wifiStats.get(0).getString("proUuid"));
            assertEquals("timeout", cloud.wifiStats.get(0).getString("errorLog"));
        } finally {
            cloud.stop();
        }
    }

    private File[] cached() {
        // listFiles returns null when the folder does not exist yet; it is mapped to an empty
        // array so the wait predicates never throw.
        File[] files = cacheDir.listFiles((dir, name) -> name.endsWith(".wifidata"));
        return files == null ? new File[0] : files;
    }
}
