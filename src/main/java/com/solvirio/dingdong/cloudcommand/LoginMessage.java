/*
 * Parses a type-14 packet as a flag byte, an account string and a state byte, then passes itself
 * to onLogin.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

public final class LoginMessage extends BaseCommand {
    String account;
    byte state;
    private byte flag;

    @Override
    public final boolean read(DataInputStream reader) throws IOException {
        try {
            this.flag = reader.readByte();
            this.account = readString(reader);
            this.state = reader.readByte();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected final void handle() {
        this.owner.onLogin(this);
    }
}
