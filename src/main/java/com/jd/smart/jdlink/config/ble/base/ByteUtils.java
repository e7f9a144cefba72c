/*
 * Byte helpers for the configuration protocol: hex text, unsigned reads, integer assembly, joining
 * arrays and zero-terminated text.
 */
package com.jd.smart.jdlink.config.ble.base;

import java.nio.ByteOrder;

public final class ByteUtils {

    public static String toHex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Two lower-case digits per byte: {0x0A, 0xFF} gives "0aff".
        for (byte b : data) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /** Up to four bytes as an int. */
    public static int toInt(byte[] data, ByteOrder order) {
        int value = 0;
        // Beyond four bytes, little-endian keeps the first four bytes and big-endian the last
        // four.
        for (int i = 0; i < data.length && i < 4; i++) {
            // Result byte i is data[i] for little-endian, else counted from the end. {0x01, 0x02}
            // gives 0x0201 little-endian and 0x0102 big-endian.
            int b = data[order == ByteOrder.LITTLE_ENDIAN ? i : data.length - 1 - i] & 0xff;
            value |= b << (8 * i);
        }
        return value;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // When one side is null, returns the other array itself, not a copy.
        if (a == null) return b;
        if (b == null) return a;
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Text for the device: its bytes and a terminating zero. */
    public static byte[] encodeBytes(byte[] data) {
        // New arrays are zero-filled, so the last byte is already the terminator.
        byte[] out = new byte[data.length + 1];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }
}
