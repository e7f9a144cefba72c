/*
 * Parses type-97 packets into a code and optional text and passes the result to onText.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The body is a one-byte code; only code 7 carries int-length text. Other codes succeed with text
 * null.
 */
public final class TextMessage extends BaseCommand {
    int code;
    String text;

    @Override
    public final boolean read(DataInputStream reader) throws IOException {
        try {
            this.code = reader.readByte();
            if (this.code == 7) {
                // Code 7 with a length of zero or less yields an empty string rather than null.
                byte[] buffer = new byte[0];
                int size = reader.readInt();
                if (size > 0) {
                    // A length beyond the bytes left fails before allocating; the text is decoded
                    // with the platform default charset.
                    if (size > reader.available()) {
                        return false;
                    }
                    buffer = new byte[size];
                    if (reader.read(buffer) < size) {
                        return false;
                    }
                }
                this.text = new String(buffer);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected final void handle() {
        this.owner.onText(this);
    }
}
