/*
 * Cloud command carrying a CloudCmdLinkInfo on top of the common fields.
 */
package com.solvirio.dingdong.cloudcmd;

public final class CloudCmdWrapper extends CloudCmdBase {
	public CloudCmdLinkInfo info;
}
