package com.jd.smart.jdlink.config;

import com.jd.smart.jdlink.config.filter.WifiScanFilter;
import com.jd.smart.jdlink.config.model.WiFiScanModel;

import java.util.List;

/** Receives the devices a WiFiScanner found, with the filter of the configuration that runs. */
public interface ScanListener {
    void onScanResult(List<WiFiScanModel> scanModelList, WifiScanFilter filter);
}
