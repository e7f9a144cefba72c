/*
 * A type-99 packet is only the magic word and type byte, so nothing is read; dispatch calls
 * onHeartbeat.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

public final class HeartbeatMessage extends BaseCommand {

    @Override
    public final boolean read(DataInputStream reader) throws IOException {
        return true;
    }

    @Override
    protected final void handle() {
        this.owner.onHeartbeat();
    }
}
