package com.jd.lib.link.config;

import com.jd.smart.jdlink.config.ScanListener;
import com.jd.smart.jdlink.config.model.ConfigParams;
import com.jd.smart.jdlink.config.scan.WiFiScanner;

/**
 * Configuration through the config SDK's core: the scanner's driver hands the credentials on,
 * and the scanner polls for the devices that joined. Build it on a thread with a Looper.
 */
public class DirectConfigProcess extends ConfigProcess {

    private final WiFiScanner scanner = new WiFiScanner();

    public DirectConfigProcess(ConfigParams params) {
        scanner.setParams(params);
    }

    @Override
    public void setCallback(ScanListener callback) {
        super.setCallback(callback);
        scanner.setListener(callback);
    }

    @Override
    public void start() {
        if (!scanner.scanning) scanner.startScan();
    }

    @Override
    public void stop() {
        scanner.stopScan();
    }
}
