package com.jd.lib.link;

/** Robolectric gives no native library dir, which SoLoader.init (called by Fresco.initialize) needs. */
public class TestApp extends LinkApplication {
    @Override
    public void onCreate() {
        com.facebook.soloader.SoLoader.setInTestMode();
        super.onCreate();
    }
}
