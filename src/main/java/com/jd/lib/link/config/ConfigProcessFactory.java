package com.jd.lib.link.config;

import com.jd.smart.jdlink.config.model.ConfigParams;

/** The configuration process for a product: Bluetooth LE for config type "ble", else direct. */
public class ConfigProcessFactory {

    public static final String BLE = "ble";

    public static ConfigProcess create(ConfigParams params) {
        if (params == null) return null;
        return BLE.equals(params.configType) ? new BleConfigProcess(params) : new DirectConfigProcess(params);
    }
}
