package com.jd.smart.jdlink.config.ble.core;

import java.util.UUID;

/**
 * Every call names its device by its address.
 */
public interface BleConnector {

    /** Starts connecting to the device; false when the request could not be made. */
    boolean connect(String address);

    BleService getService(String address, UUID serviceUUID);

    void enableNotify(String address, BleConfig characteristic);

    void startScan();

    void stopScan();

    boolean isConnected(String address);

    boolean isBound(String address);

    boolean bind(String address, BleConfig characteristic);

    boolean sendConfig(String address, BleConfig characteristic, String cmdName);

    void disconnect(String address);

    void release();
}
