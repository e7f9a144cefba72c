package com.jd.smart.jdlink.config.ble.core;

import java.util.UUID;

/**
 * Every call names its device by the data string, its address.
 */
public interface BleConnector {

    /** Starts connecting to the device; false when the request could not be made. */
    boolean connect(String data);

    BleService getService(String data, UUID serviceUUID);

    void enableNotify(String data, BleConfig characteristic);

    void startScan();

    void stopScan();

    boolean isConnected(String data);

    boolean isBound(String data);

    boolean bind(String data, BleConfig cfg);

    boolean sendConfig(String data, BleConfig cfg, String cmdName);

    void disconnect(String data);

    void release();
}
