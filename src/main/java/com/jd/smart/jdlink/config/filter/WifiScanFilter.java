package com.jd.smart.jdlink.config.filter;

import com.jd.smart.jdlink.config.model.WiFiScanModel;

import java.util.List;

/** Picks, from the devices a scan found, those of the configuration that runs. */
public interface WifiScanFilter {

    /** Whether the device is the product, mac or feed being configured. */
    boolean matches(WiFiScanModel model);

    /** Keeps the matching devices of the list not seen before; true when there are any. */
    boolean hasNewDevices(List<WiFiScanModel> models);

    /** The new matching devices of the last hasNewDevices call. */
    List<WiFiScanModel> getFilteredDevices();
}
