/*
 * Builds outgoing frames and queues them on its own PacketSender, which writes them on a
 * background thread. A frame carries the magic word, a type byte, a sequence byte and a length
 * patched in after the body is built, then the token, server time, a random salt and a signature
 * over all three. sendWithData and sendEncrypted differ only in payload, sendSimple stops after
 * cloudKey, and sendHeartbeat sends a bare 5-byte frame. timeOffset is set from the cloud-info
 * reply and changed by the connector's time-correction message.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import com.solvirio.dingdong.util.CompressUtil;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.solvirio.dingdong.util.Logger;

import org.json.JSONObject;

public final class PacketWriter {
    /**
     * Session key written into each header and hashed into the signature.
     */
    String token;
    long timeOffset;
    byte sequence;
    PacketSender sender;
    /**
     * Sequence byte of the last sendPacket frame; sendSimple does not update it.
     */
    byte lastSequence;
    final byte protocolVersion;
    final byte clientType;

    public PacketWriter(String key, int client, long offset) {
        this.token = key;
        this.protocolVersion = 12;
        this.clientType = (byte) client;
        this.timeOffset = offset;
        this.sender = new PacketSender();
    }

    static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    final long serverTime() {
        return System.currentTimeMillis() + this.timeOffset;
    }

    /**
     * The hash input is token|time|salt, and characters 8 to 23 of the result form a 16-character
     * signature.
     */
    final String sign(String random,long time) {
        return HashUtils.hash(String.format(Locale.US, "%s|%d|%s", this.token, time, random)).substring(8, 24);
    }

    final byte nextSequence() {
        // Values run from 1 to 125: the byte starts at 0, and 125 resets to 0 before the
        // increment, so the next id is 1 again.
        if (this.sequence == 125) {
            this.sequence = 0;
        }
        this.sequence = (byte) (this.sequence + 1);
        return this.sequence;
    }

    /**
     * The length goes out as one byte and each char as its low byte, as
     * DataOutputStream.writeBytes does; a null string becomes a single zero byte.
     */
    static int writeString(DataOutputStream writer,String content) {
        int length = 0;
        if (content != null) {
            length = content.length();
        }
        try {
            writer.writeByte(length);
            if (length > 0) {
                writer.writeBytes(content);
            }
            return length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public final void sendWithData(OutputStream os, byte category,String cloudKey, byte distType,String distKey, byte[] srcData, int srcSize) throws IOException {
        // Sends a zero-length marker section and the raw data uncompressed.
        sendPacket(os, category, cloudKey, distType, distKey, null, 0, srcData, srcSize);
    }

    private boolean buildEncrypted(OutputStream os, byte category,String cloudKey, byte distType,String distKey, byte[] srcData, int srcSize) throws IOException {
        String encryptStr = buildJsonPayload();
        if (encryptStr == null) {
            return false;
        }
        byte[] encryptBuffer = encryptStr.getBytes();
        byte[] compressedBuffer;
        // Only the first srcSize bytes are compressed; a full array is compressed without copying.
        if (srcSize == srcData.length) {
            compressedBuffer = CompressUtil.compress(srcData);
        } else {
            byte[] part = new byte[srcSize];
            System.arraycopy(srcData, 0, part, 0, srcSize);
            compressedBuffer = CompressUtil.compress(part);
        }
        // The {"z":1} marker signals a compressed data section, the same test CommandMessage
        // applies to incoming packets.
        sendPacket(os, category, cloudKey, distType, distKey, encryptBuffer, encryptBuffer.length, compressedBuffer, compressedBuffer.length);
        return true;
    }

    public final boolean sendEncrypted(OutputStream os, byte category,String cloudKey, byte distType,String distKey, byte[] srcData, int srcSize) throws IOException {
        return buildEncrypted(os, category, cloudKey, distType, distKey, srcData, srcSize);
    }

    private void sendPacket(OutputStream os, byte category,String cloudKey, byte distType, String distKey, byte[] encryptBuffer, int encryptSize,byte[] rawBuffer, int rawSize) throws IOException {
        Logger.error("lucheng", "发送size:" + rawSize);
        long sendTime = serverTime();//获取服务端时间
        String salt = generateUuid();//随机数
        String sign = sign(salt, sendTime);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(307656757);//魔术字
        // Client type 11 gives packet type 11; every other client type gives 10.
        dos.writeByte(this.clientType == 11 ? 11 : 10);//协议型号
        this.lastSequence = nextSequence();
        dos.writeByte(this.lastSequence);//包id
        // Placeholder for the length, overwritten at offset 6 once the frame size is known.
        dos.writeInt(0);
        dos.writeBytes(this.token);//令牌
        dos.writeLong(sendTime);//发送时间
        writeString(dos, salt);
        dos.writeBytes(sign);
        dos.writeByte(this.protocolVersion);
        dos.writeByte(this.clientType);
        dos.writeByte(category);//协议类型
        writeString(dos, cloudKey);
        dos.writeByte(distType);
        writeString(dos, distKey);
        dos.writeInt(encryptSize);
        if (encryptSize > 0) {
            dos.write(encryptBuffer, 0, encryptSize);
        }
        dos.writeInt(rawSize);
        if (rawSize > 0) {
            dos.write(rawBuffer, 0, rawSize);
        }
        dos.flush();
        int totalSize = baos.size();
        byte[] result = baos.toByteArray();
        // Counts bytes after the 10-byte prefix of magic, type, sequence and length; a 90-byte
        // frame stores 80, which matches readPacket's size check.
        byte[] packetSize = intToBytes(totalSize - 10);//长度字段之后到结束的长度
        System.arraycopy(packetSize, 0, result, 6, 4);
        synchronized (this) {
            this.sender.enqueue(os, result);
        }
        dos.close();
        baos.close();
    }

    public final void sendSimple(OutputStream os, byte category,String cloudKey) throws IOException {
        long sendTime = serverTime();//获取服务端时间
        String salt = generateUuid();//随机数
        String sign = sign(salt, sendTime);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(307656757);//魔术字
        // Type 14 frames carry no distribution fields and no data sections.
        dos.writeByte(14);//protocolType
        dos.writeByte(nextSequence());//messageId
        dos.writeInt(0);
        dos.writeBytes(this.token);//令牌
        dos.writeLong(sendTime);//发送时间
        writeString(dos,salt);
        dos.writeBytes(sign);
        dos.writeByte(this.protocolVersion);
        dos.writeByte(this.clientType);
        dos.writeByte(category);
        writeString(dos,cloudKey);
        dos.flush();
        int totalSize = baos.size();
        byte[] result = baos.toByteArray();
        byte[] packetSize = intToBytes(totalSize - 10);//长度字段之后到结束的长度
        System.arraycopy(packetSize, 0, result, 6, 4);
        synchronized (this) {
            this.sender.enqueue(os, result);
        }
        dos.close();
        baos.close();
    }

    public final void sendHeartbeat(OutputStream os) throws IOException {
        // Only magic and type 99, with no sequence or length, which readPacket accepts without a
        // body.
        byte[] result = new byte[5];
        byte[] prefix = intToBytes(307656757);//魔术字
        System.arraycopy(prefix, 0, result, 0, 4);
        result[4] = 99;//心跳类型
        synchronized (this) {
            this.sender.enqueue(os, result);
        }
    }

    /**
     * Big-endian, the order DataOutputStream.writeInt uses; 80 gives 0, 0, 0, 80.
     */
    static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) ((i >> 24) & 255);
        result[1] = (byte) ((i >> 16) & 255);
        result[2] = (byte) ((i >> 8) & 255);
        result[3] = (byte) (i & 255);
        return result;
    }

    /**
     * Returns {"z":1}, or null if the put throws, which makes sendEncrypted return false without
     * sending.
     */
    private static String buildJsonPayload() {
        JSONObject context = new JSONObject();
        try {
            context.put("z", 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return context.toString();
    }
}
