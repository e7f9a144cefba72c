package com.solvirio.dingdong.cloudcommand;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A parsed packet. Subclasses fill their fields in read() and hand themselves to the owner in
 * handle().
 */
public abstract class BaseCommand {
	protected PacketReader.PacketListener owner;

	protected byte mType;

	// Reads a string prefixed by a one-byte length
	protected static String readString(DataInputStream stream) {
		String str = null;
		try {
			// The length byte is unsigned (up to 255); zero or an IOException gives null.
			int len = stream.readUnsignedByte();
			if (len > 0) {
				byte[] data = new byte[len];
				stream.readFully(data);
				return new String(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	protected abstract void handle();

	public final void dispatch() {
		// A command with no owner is dropped.
		if (owner != null)
			handle();
	}

	public final byte getType() {
		return this.mType;
	}

	public abstract boolean read(DataInputStream stream) throws IOException;

	public final void setOwner(PacketReader.PacketListener owner) {
		this.owner = owner;
	}

	public final void setType(byte type) {
		this.mType = type;
	}
}
