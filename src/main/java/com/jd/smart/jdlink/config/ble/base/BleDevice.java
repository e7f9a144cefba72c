package com.jd.smart.jdlink.config.ble.base;

import android.bluetooth.BluetoothDevice;

/**
 * A device that advertises the configuration service. Its manufacturer data: company id (2
 * bytes), chip type, security (0 plain, else ciphered), then the device's own id.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final byte[] manufacturerData;

    public BleDevice(BluetoothDevice device, byte[] manufacturerData) {
        this.device = device;
        this.manufacturerData = manufacturerData;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getChipType() {
        return manufacturerData[2] & 0xff;
    }

    public int getSecurity() {
        return manufacturerData[3] & 0xff;
    }
}
