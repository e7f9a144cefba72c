package com.jd.smart.jdlink.config.ble.core;

import java.util.UUID;

/**
 * Every call names its device by the data string; connect also takes the service UUID to use.
 */
public interface BleConnector {

    BleDevice connect(String data, UUID serverUUID);

    void startScan();

    void stopScan();

    boolean isConnected(String data);

    boolean isBound(String data);

    boolean bind(String data, BleConfig cfg);

    boolean sendConfig(String data, BleConfig cfg, String cmdName);

    void disconnect(String data);

    void release();
}
