package com.jd.lib.link.config;

import com.jd.smart.jdlink.config.ScanListener;

/**
 * One Wi-Fi configuration of a product: it hands the credentials on and reports the devices it
 * finds on the network to its callback.
 */
public abstract class ConfigProcess {

    protected ScanListener callback;

    public void setCallback(ScanListener callback) {
        this.callback = callback;
    }

    public abstract void start();

    public abstract void stop();

    /** The process to use when the user retries, or null to use this one again. */
    public ConfigProcess getRetryProcess() {
        return null;
    }
}
