package com.jd.smart.jdlink.config.ble.core;

import android.bluetooth.BluetoothDevice;

/** What a BleConnector reports of scanning and of its GATT link; each event does nothing here. */
public abstract class BleGattCallback {

    protected static final String TAG = "BleConfig";

    public void onLeScan(BluetoothDevice device, int rssi, byte[] advertisement) {
    }

    public void onConnected(BluetoothDevice device) {
    }

    public void onDisconnected(BluetoothDevice device) {
    }

    public void onServicesDiscovered(BluetoothDevice device) {
    }

    public void onCharacteristicWrite(BluetoothDevice device, byte[] data) {
    }

    public void onCharacteristicChanged(BluetoothDevice device, byte[] data) {
    }

    public void onBleNotSupported() {
    }

    public void onNoBluetoothAdapter() {
    }
}
