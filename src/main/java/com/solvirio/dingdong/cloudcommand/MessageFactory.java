/*
 * Maps a packet type from readPacket to its command class, lets that command read its body from
 * the shared stream, and dispatches it only when reading succeeds.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

public final class MessageFactory {
    public static boolean dispatchMessage(int type, byte subtype,final DataInputStream reader, PacketReader.PacketListener listener) {
        BaseCommand cmd = null;
        switch (type) {
            case 10:
            case 11:
                cmd = new CommandMessage();
                break;
            case 12:
                cmd = new DisconnectCommand();
                break;
            case 13:
                cmd = new DataCommand();
                break;
            case 14:
                cmd = new LoginMessage();
                break;
            case 15:
                cmd = new BytesMessage();
                break;
            case 99:
                cmd = new HeartbeatMessage();
                break;
            case 97:
                cmd = new TextMessage();
                break;
        }
        if (cmd != null) {
            cmd.setOwner(listener);
            cmd.setType(subtype);
            try {
                boolean result = cmd.read(reader);
                if (result) {
                    cmd.dispatch();
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
