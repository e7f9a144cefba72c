package com.jd.smart.jdlink.config.ble.base;

import java.util.UUID;

/** The configuration service and its characteristics. */
public final class BleConstants {

    /** The service's 16-bit UUID, as devices advertise it. */
    public static final int SERVICE_UUID_16 = 0xFFB0;
    public static final UUID SERVICE_UUID = uuid16(SERVICE_UUID_16);
    public static final UUID WRITE_CHAR_UUID = uuid16(0xFFB1);
    public static final UUID NOTIFY_CHAR_UUID = uuid16(0xFFB2);

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Whether a list of 16-bit service UUIDs (little-endian, AD type 3) holds the service. */
    public static boolean containsServiceUuid(byte[] data) {
        for (int i = 0; data != null && i + 1 < data.length; i += 2) {
            if (((data[i] & 0xff) | (data[i + 1] & 0xff) << 8) == SERVICE_UUID_16) return true;
        }
        return false;
    }
}
