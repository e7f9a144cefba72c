package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet handed to the owner's onClientDisconnected.
 */
public final class DisconnectCommand extends BaseCommand {
	String text;

	private Byte flag;

	private byte[] payload;

	@Override
	protected final void handle() {
		this.owner.onClientDisconnected(this);
	}

	@Override
	public final boolean read(DataInputStream srcStream) throws IOException {
		boolean complete = false;
		try {
			this.flag = srcStream.readByte();
			this.text = readString(srcStream);
			int len = srcStream.readInt();
			if (len > 0) {
				// Fails when fewer bytes are buffered than declared, or when the read comes up
				// short. A length of zero or less leaves payload null.
				if (len > srcStream.available())
					return complete;
				this.payload = new byte[len];
				if (srcStream.read(this.payload) < len)
					return complete;
			}
			complete = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return complete;
	}
}
