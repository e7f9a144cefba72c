package com.solvirio.dingdong.cloudcommand;

/**
 * Packet handed to the owner's onClientDisconnected; its body is read as a DataCommand's.
 */
public final class DisconnectCommand extends DataCommand {

	@Override
	protected final void handle() {
		this.owner.onClientDisconnected(this);
	}
}
