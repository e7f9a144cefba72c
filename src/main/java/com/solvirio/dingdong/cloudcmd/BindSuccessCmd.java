/*
 * Holds a bind-success reply whose cmdName CloudConnector matches against its source id.
 */
package com.solvirio.dingdong.cloudcmd;

public final class BindSuccessCmd extends CloudCmdBase {
	public String cmdName;
}
