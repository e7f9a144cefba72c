/*
 * Cloud command carrying one typed value on top of the common fields.
 */
package com.solvirio.dingdong.cloudcmd;

public final class CloudCmdValue<T> extends CloudCmdBase {
    public T value;
}
