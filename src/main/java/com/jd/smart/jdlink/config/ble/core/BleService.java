package com.jd.smart.jdlink.config.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/** One GATT service of a connected device. */
public class BleService {

    private final BluetoothGattService service;

    public BleService(BluetoothGattService service) {
        this.service = service;
    }

    /** The characteristic, or null when the service has none of that UUID. */
    public BleConfig getCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        return characteristic == null ? null : new BleConfig(characteristic);
    }
}
