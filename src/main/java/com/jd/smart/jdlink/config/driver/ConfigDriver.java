/*
 * Sends the native core JSON commands that start or stop a Wi-Fi configuration, and filters scan
 * results down to that configuration's devices. setParams stores the parameters that matches
 * compares against, so no device matches before it is called. hasNewDevices refills a list that
 * getFilteredDevices copies out. The set of reported MACs only grows, so each device is reported
 * once for the life of the driver.
 */
package com.jd.smart.jdlink.config.driver;

import android.text.TextUtils;

import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.JsonUtil;
import com.jd.smart.jdlink.JDLink;
import com.jd.smart.jdlink.config.filter.WifiScanFilter;
import com.jd.smart.jdlink.config.model.ConfigParams;
import com.jd.smart.jdlink.config.model.WiFiScanModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives one Wi-Fi configuration in the native core: setParams hands it the credentials, stop ends
 * it. It is also the filter of that configuration's scan results.
 */
public class ConfigDriver implements WifiScanFilter {

    /**
     * The values of the "cmd" key: stop sends 0 and setParams sends 1.
     */
    public static final int CMD_STOP = 0;
    public static final int CMD_CONFIG = 1;

    private ConfigParams params;
    /**
     * The MACs already reported by any earlier hasNewDevices call; the set is never cleared.
     */
    private final Set<String> seenMacs = new HashSet<>();
    private final List<WiFiScanModel> filtered = new ArrayList<>();

    public void setParams(ConfigParams params) {
        this.params = params;
        // params is stored before this check, so an empty SSID still sets the filter but sends no
        // command.
        if (params == null || TextUtils.isEmpty(params.wifi_ssid)) return;
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("cmd", CMD_CONFIG);
        cmd.put("ssid", params.wifi_ssid);
        // A null password or product uuid goes out as an empty string, so these keys are always
        // present.
        cmd.put("password", params.wifi_password == null ? "" : params.wifi_password);
        cmd.put("productuuid", params.product_uuid == null ? "" : params.product_uuid);
        Logger.debug("ConfigDriver", "config " + params.wifi_ssid);
        JDLink.getInstance().CmdExec(JsonUtil.toJson(cmd));
    }

    public void stop() {
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("cmd", CMD_STOP);
        JDLink.getInstance().CmdExec(JsonUtil.toJson(cmd));
    }

    @Override
    public boolean matches(WiFiScanModel model) {
        if (params == null || model == null) return false;
        // Precedence: a non-empty feedid decides alone, then a non-empty mac_id compared ignoring
        // case, else the product uuid. For example, params with feedid "f1" reject a model whose
        // feedid is "f2" even when its MAC matches.
        if (!TextUtils.isEmpty(params.feedid)) return params.feedid.equals(model.getFeedid());
        if (!TextUtils.isEmpty(params.mac_id)) return params.mac_id.equalsIgnoreCase(model.getMac());
        return params.product_uuid != null && params.product_uuid.equalsIgnoreCase(model.getProductuuid());
    }

    @Override
    public synchronized boolean hasNewDevices(List<WiFiScanModel> models) {
        filtered.clear();
        for (WiFiScanModel model : models) {
            // seenMacs.add comes last, so only matching devices with a MAC are recorded. It
            // returns false for a MAC reported in an earlier call, so a device that stays in view
            // is not reported again. The MAC is compared here with case.
            if (matches(model) && model.getMac() != null && seenMacs.add(model.getMac())) {
                filtered.add(model);
            }
        }
        return !filtered.isEmpty();
    }

    @Override
    public synchronized List<WiFiScanModel> getFilteredDevices() {
        // A copy, so the caller's list stays as it is when the next hasNewDevices clears filtered.
        return new ArrayList<>(filtered);
    }
}
