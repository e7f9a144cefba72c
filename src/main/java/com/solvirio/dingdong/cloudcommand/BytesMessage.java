/*
 * Reads a type-15 payload, an int length followed by that many bytes, into a private body, then
 * notifies the listener through onBytes without handing the bytes on.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

public final class BytesMessage extends BaseCommand {

    private byte[] body;

    @Override
    public final boolean read(DataInputStream reader) throws IOException {
        try {
            int size = reader.readInt();
            // A length of zero or less is an empty body and still succeeds; a length beyond the
            // bytes left fails before allocating, and readPacket then drops its buffer.
            if (size > 0) {
                if (size > reader.available()) {
                    return false;
                }
                this.body = new byte[size];
                if (reader.read(this.body) < size) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected final void handle() {
        this.owner.onBytes();
    }
}
