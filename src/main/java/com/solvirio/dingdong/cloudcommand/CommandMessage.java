/*
 * Parses type-10 and type-11 packets into a command carrying a timestamp, session id, category,
 * kind, channel, target, level, signature and two length-prefixed byte sections, then passes
 * itself to onCommand. When the first section is the JSON marker {"z":1} that
 * PacketWriter.sendEncrypted sends, the second section is decompressed.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

import com.solvirio.dingdong.util.CompressUtil;
import com.solvirio.dingdong.util.StringUtils;

import org.json.JSONObject;

public final class CommandMessage extends BaseCommand {
    int channel;
    String target;
    public byte[] body;
    private long timestamp;
    private String sessionId;
    private int category;
    private int kind;
    private int level;
    private String signature;
    private byte[] encryptedBody;

    @Override
    public final boolean read(DataInputStream reader) throws IOException {
        // The stream starts after the header readPacket consumed; these six bytes, and sixteen
        // after the session id, are skipped unread.
        if (reader.read(new byte[6]) < 6) {
            return false;
        }
        long timestamp = reader.readLong();
        String sessionId = readString(reader);

        if (reader.read(new byte[16]) < 16) {
            return false;
        }
        byte category = reader.readByte();
        byte kind = reader.readByte();
        byte channel = reader.readByte();
        String target = readString(reader);
        byte level = reader.readByte();
        String signature = readString(reader);
        int encryptedLength = reader.readInt();
        byte[] encryptedBody = null;
        // Each section is an int length then bytes; a length beyond the bytes left fails before
        // allocating, and zero or less leaves the section null.
        if (encryptedLength > 0) {
            if (encryptedLength > reader.available()) {
                return false;
            }
            encryptedBody = new byte[encryptedLength];
            if (reader.read(encryptedBody) < encryptedLength) {
                return false;
            }
        }
        int cloudBodyLength = reader.readInt();
        byte[] body = null;
        if (cloudBodyLength > 0) {
            if (cloudBodyLength > reader.available()) {
                return false;
            }
            body = new byte[cloudBodyLength];
            if (reader.read(body) < cloudBodyLength) {
                return false;
            }
        }
        // Fields are set only after every read has succeeded, so a failed read leaves the object
        // unchanged.
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.category = category;
        this.kind = kind;
        this.channel = channel;
        this.level = level;
        this.target = target;
        this.signature = signature;
        this.encryptedBody = encryptedBody;
        this.body = body;
        if (this.encryptedBody != null && isValidAck(toUtf8String(this.encryptedBody))) {
            this.body = CompressUtil.decompress(body);
        }
        return true;
    }

    @Override
    protected final void handle() {
        this.owner.onCommand(this);
    }

    /**
     * Decodes with the platform default charset.
     */
    public static String toUtf8String(byte[] data) {
        return new String(data);
    }

    private static boolean isValidAck(String jsonContext) {
        if (StringUtils.isEmpty(jsonContext)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonContext);
            // A "z" that is not an Integer throws ClassCastException, and text that is not a JSON
            // object throws too; both are caught below as false.
            if (!json.has("z") || ((Integer) json.get("z")).intValue() != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
