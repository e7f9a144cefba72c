package com.jd.smart.jdlink.config.ble.base;

/** Receives each configurable device a BleConfigSession's scan finds. */
public interface BleScanListener {
    void onScanResult(BleDevice device);
}
