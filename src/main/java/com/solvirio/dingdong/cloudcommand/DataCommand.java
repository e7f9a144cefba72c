/*
 * Reads a flag byte, a length-prefixed text and an int-length payload, then passes itself to the
 * owner's onClientConnected. CloudConnector uses the text as the account in its state callback.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Packet handed to the owner's onClientConnected. DisconnectCommand reads the same body.
 */
public class DataCommand extends BaseCommand {
	String text;

	private Byte flag;

	private byte[] payload;

	@Override
	protected void handle() {
		this.owner.onClientConnected(this);
	}

	@Override
	public final boolean read(DataInputStream stream) throws IOException {
		boolean complete = false;
		try {
			this.flag = stream.readByte();
			this.text = readString(stream);
			int len = stream.readInt();
			if (len > 0) {
				// A payload longer than the bytes readable without blocking makes read return
				// false instead of waiting.
				if (len > stream.available())
					return complete;
				this.payload = new byte[len];
				if (stream.read(this.payload) < len)
					return complete;
			}
			complete = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return complete;
	}
}
