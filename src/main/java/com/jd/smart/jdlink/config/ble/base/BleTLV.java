/*
 * Holds one TLV item, either decoded from a device or about to be encoded.
 */
package com.jd.smart.jdlink.config.ble.base;

/** A tag, length, value item of the configuration protocol (tags 0xFEF1..0xFEF9). */
public class BleTLV {

    private final int tag;
    private final int length;
    private final byte[] value;

    public BleTLV(int tag, byte[] value) {
        this(tag, value.length, value);
    }

    /**
     * The length is stored as given and not checked against value. The encoder writes value.length
     * instead.
     */
    public BleTLV(int tag, int length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }
}
