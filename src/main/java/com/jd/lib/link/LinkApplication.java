package com.jd.lib.link;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The module's Application: the app-wide context and a background executor, and the start-up of
 * the libraries the screens use (Fresco).
 */
public class LinkApplication extends Application {

    private static LinkApplication instance;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
    }

    public static LinkApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
