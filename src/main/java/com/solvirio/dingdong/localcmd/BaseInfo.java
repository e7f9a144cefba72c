/*
 * A plain mutable pair of strings, a key and a value, with no behaviour.
 */
package com.solvirio.dingdong.localcmd;

public class BaseInfo {
	public String key;
	public String value;
}
