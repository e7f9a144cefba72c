package com.jd.smart.jdlink.config.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/** One GATT characteristic of a device: the value to write, or that notifies. */
public class BleConfig {

    final BluetoothGattCharacteristic characteristic;

    public BleConfig(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setValue(byte[] value) {
        characteristic.setValue(value);
    }
}
