/*
 * Common fields of cloud command payloads: content, status, user id, vboxid and sn.
 */
package com.solvirio.dingdong.cloudcmd;

public class CloudCmdBase {
	public String content = "";

	public int status;

	public String userId;

	public String vboxid;

	public String sn;
}
