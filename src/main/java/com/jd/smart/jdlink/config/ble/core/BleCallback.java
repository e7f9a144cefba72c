/*
 * Contract for BLE configuration handlers that test, apply and report on a data string, each
 * returning a boolean.
 */
package com.jd.smart.jdlink.config.ble.core;

public interface BleCallback {

    /**
     * 是否支持当前的BLE相关的配置
     */
    boolean isAvailable(String data);

    /**
     * 处理BLE相关的配置
     */
    boolean configure(String data, BleConfig cfg);

    boolean onResult(String data, BleConfig cfg);

    boolean onError(String data, BleConfig cfg);
}
