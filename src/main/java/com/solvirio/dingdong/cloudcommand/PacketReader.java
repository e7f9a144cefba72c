/*
 * Splits the socket byte stream into frames and dispatches each through MessageFactory to the
 * listener. feed joins held bytes with the new read, readPacket walks whole frames until the data
 * runs out, and a trailing partial frame is copied into buffer for the next feed. Each frame
 * starts with the magic word 307656757 and a type byte; types 10, 11, 14, 17 and 97 add a subtype
 * byte, and all types but 15 and 99 then give an int body length.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader {
    private byte[] buffer;
    private int bufferLength;
    private PacketListener listener;

    public interface PacketListener {
        void onClientConnected(DataCommand dc);

        void onClientDisconnected(DisconnectCommand dc);

        void onLogin(LoginMessage lm);

        void onCommand(CommandMessage cm);

        void onText(TextMessage tm);

        void onHeartbeat();

        void onBytes();
    }

    public PacketReader(PacketListener listener) {
        this.listener = listener;
    }

    public final void feed(byte[] buffer, int size) {
        // A read that itself begins with the magic word discards any held bytes, so an old
        // fragment is not put in front of a new frame.
        boolean isMatched = buffer != null
                && buffer.length >= 4
                && ((buffer[0] << 24)
                + (buffer[1] << 16)
                + (buffer[2] << 8)
                + buffer[3] == 307656757);
        if (isMatched) {
            this.buffer = null;
            this.bufferLength = 0;
        }
        if (!(this.buffer == null || this.bufferLength <= 0)) {
            // Held bytes come first: 6 held plus 20 new give one 26-byte array to parse.
            byte[] newBuffer = new byte[(this.bufferLength + size)];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.bufferLength);
            System.arraycopy(buffer, 0, newBuffer, this.bufferLength, size);
            buffer = newBuffer;
            size += this.bufferLength;
        }
        int packetSize;
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, size);
        DataInputStream reader = new DataInputStream(bais);
        try {
            packetSize = readPacket(reader);
            if (packetSize > 0) {
                if (this.buffer == null || this.buffer.length < packetSize) {
                    this.buffer = new byte[packetSize];
                }
                // A positive result counts bytes at the end of the data, so copying from size -
                // packetSize keeps the unfinished frame; the held array is reused when large
                // enough.
                System.arraycopy(buffer, size - packetSize, this.buffer, 0, packetSize);
                this.bufferLength = packetSize;
            } else {
                // all read, or bad data: nothing is held
                this.bufferLength = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 返回0表示全部处理完，正数为剩余未处理的字节数，负数表示数据错误
    private int readPacket(DataInputStream reader) throws IOException {
        int packetsize;
        do {
            // packetsize is the count left before this frame, and it is what gets returned when
            // the frame is incomplete.
            packetsize = reader.available();
            // Fewer than 5 bytes cannot hold magic and type, so they fall through and are returned
            // as a held tail.
            if (packetsize >= 5) {
                boolean isMatched = reader.readInt() == 307656757;
                if (isMatched) {
                    byte packetType = reader.readByte();
                    boolean hasSubtype = packetType == 10
                            || packetType == 11
                            || packetType == 14
                            || packetType == 17
                            || packetType == 97;
                    // A header cut off by the end of a read is kept, from its magic word, for the
                    // next read.
                    if (packetsize < (hasSubtype ? 10 : 9) && packetType != 15 && packetType != 99) {
                        return packetsize;
                    }
                    byte packetSubtype = hasSubtype ? reader.readByte() : (byte) -1;
                    boolean hasData = !(packetType == 15
                            || packetType == 99);
                    // The header is 10 bytes with a subtype byte and 9 without. With 30 bytes
                    // left, a subtype byte and length 20, the frame fits, since 30 - 10 >= 20;
                    // with length 25 it does not, packetsize stays 30 and the frame is held.
                    if (!hasData
                            || packetsize - (hasSubtype ? 10 : 9) >= reader.readInt()) {
                        if (MessageFactory.dispatchMessage(packetType, packetSubtype, reader, this.listener)) {
                            packetsize = 0;
                        } else {
                            packetsize = -1;
                        }
                    }
                } else {
                    // A missing magic word ends parsing with -1.
                    packetsize = -1;
                }
            }
            if (packetsize != 0) {
                return packetsize;
            }
        } while (reader.available() != 0);
        return 0;
    }
}
