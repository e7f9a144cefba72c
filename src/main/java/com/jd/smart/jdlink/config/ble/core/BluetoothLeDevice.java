package com.jd.smart.jdlink.config.ble.core;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A device seen in a scan, with its advertisement parsed into records. */
public class BluetoothLeDevice {

    /** The records of an advertisement, in the order they came. */
    public static class AdRecordStore {
        private final List<AdRecord> records = new ArrayList<>();

        public Collection<AdRecord> getRecordsAsCollection() {
            return records;
        }
    }

    private final BluetoothDevice device;
    private final int rssi;
    private final long timestamp;
    private final AdRecordStore store = new AdRecordStore();

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.timestamp = timestamp;
        // [length][type][data: length - 1 bytes], until a zero length or the end
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + 1 + length > scanRecord.length) break;
            store.records.add(new AdRecord(scanRecord[i + 1] & 0xff, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length)));
            i += 1 + length;
        }
    }

    public AdRecordStore getAdRecordStore() {
        return store;
    }
}
