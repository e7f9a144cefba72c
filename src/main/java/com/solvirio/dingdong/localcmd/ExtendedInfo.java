/*
 * Adds one detail string to the inherited key and value pair.
 */
package com.solvirio.dingdong.localcmd;

public final class ExtendedInfo extends BaseInfo {
	public String detail;
}
