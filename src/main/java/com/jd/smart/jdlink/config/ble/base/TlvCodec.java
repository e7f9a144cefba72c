/*
 * Encodes TLVs into one message, splits a message into frames for GATT writes, and decodes TLVs
 * from a received body. Encoding and splitting are separate steps, so a sender calls encodeTlvs
 * and then buildFrames. Each value and the whole body must stay under 65536 bytes, as their
 * lengths take two bytes.
 */
package com.jd.smart.jdlink.config.ble.base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configuration protocol's messages. A message is [flags 0][operate type][length, 2 bytes
 * little-endian][TLVs], a TLV is [tag, 2 bytes LE][length, 2 bytes LE][value]. A message goes in
 * frames of at most FRAME_SIZE bytes: [frame count][frame seq][target][0][up to 16 message bytes].
 */
public final class TlvCodec {

    public static final int FRAME_SIZE = 20;
    private static final int HEADER = 4;

    public static byte[] encodeTlv(int operateType, BleTLV tlv) {
        return encodeTlvs(operateType, Collections.singletonList(tlv));
    }

    public static byte[] encodeTlvs(int operateType, List<BleTLV> tlvs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (BleTLV tlv : tlvs) {
            writeShort(body, tlv.getTag());
            // Writes value.length, not tlv.getLength(), so the header always matches the bytes
            // written.
            writeShort(body, tlv.getValue().length);
            body.write(tlv.getValue(), 0, tlv.getValue().length);
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(0);
        // Only the low byte of operateType is written.
        message.write(operateType);
        writeShort(message, body.size());
        message.write(body.toByteArray(), 0, body.size());
        return message.toByteArray();
    }

    public static List<byte[]> buildFrames(int target, byte[] message) {
        // 16 message bytes per frame. A 40-byte message gives (40 + 15) / 16 = 3 frames carrying
        // 16, 16 and 8 bytes, which are 20, 20 and 12 bytes with headers.
        int chunk = FRAME_SIZE - HEADER;
        // Ceiling division. An empty message gives zero frames.
        int count = (message.length + chunk - 1) / chunk;
        List<byte[]> frames = new ArrayList<>();
        for (int seq = 0; seq < count; seq++) {
            int from = seq * chunk, length = Math.min(chunk, message.length - from);
            byte[] frame = new byte[HEADER + length];
            // Count and seq take one byte each, so a message must fit in 255 frames, or 4080
            // bytes.
            frame[0] = (byte) count;
            frame[1] = (byte) seq;
            frame[2] = (byte) target;
            System.arraycopy(message, from, frame, HEADER, length);
            frames.add(frame);
        }
        return frames;
    }

    /** The TLVs in the first length bytes of data. */
    public static List<BleTLV> decodeTlvs(int length, byte[] data) {
        List<BleTLV> tlvs = new ArrayList<>();
        // Parsing stops at the first item whose header or value runs past end, dropping it and
        // anything after it. With end 10 and a 3-byte value at 0, the next header would start at 7
        // and need bytes up to 11, so parsing stops there.
        int end = Math.min(length, data.length), i = 0;
        while (i + 4 <= end) {
            // Tag and size are both read low byte first.
            int tag = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8;
            int size = (data[i + 2] & 0xff) | (data[i + 3] & 0xff) << 8;
            if (i + 4 + size > end) break;
            byte[] value = new byte[size];
            System.arraycopy(data, i + 4, value, 0, size);
            tlvs.add(new BleTLV(tag, value));
            i += 4 + size;
        }
        return tlvs;
    }

    /**
     * Low byte first, matching the decoder.
     */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
