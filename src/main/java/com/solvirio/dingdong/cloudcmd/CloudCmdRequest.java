/*
 * Outgoing command request whose fields all start as empty strings rather than null. The
 * constructors chain, so the three-argument form sets the command, uses the local IP address as
 * requestId, and then sets targetId and sn.
 */
package com.solvirio.dingdong.cloudcmd;

import com.solvirio.dingdong.util.NetworkUtils;

public final class CloudCmdRequest {

	public String command;

	public String payload;

	public String requestId;

	public String sn;

	public String targetId;

	public CloudCmdRequest() {
		this.requestId = "";
		this.payload = "";
		this.command = "";
		this.targetId = "";
		this.sn = "";
	}

	public CloudCmdRequest(String command) {
		this();
		this.requestId = NetworkUtils.getLocalIpAddress();
		this.command = command;
	}

	private CloudCmdRequest(String command, String targetId) {
		this(command);
		this.targetId = targetId;
	}

	public CloudCmdRequest(String command, String targetId, String sn) {
		this(command, targetId);
		this.sn = sn;
	}
}
