/*
 * Runs two configuration paths side by side for one product. A Bluetooth LE session sends the
 * Wi-Fi SSID and password to each device its scan reports, and a DirectConfigProcess polls the
 * network for devices that joined. start and stop drive both paths. The callback set here goes to
 * the base class and to the inner process, so devices found on the network reach the same
 * listener. The BLE session reports Wi-Fi status and debug text back here, and both are only
 * logged.
 */
package com.jd.lib.link.config;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.log.Logger;
import com.jd.smart.jdlink.config.ScanListener;
import com.jd.smart.jdlink.config.ble.base.BleConfigSession;
import com.jd.smart.jdlink.config.ble.base.WifiStatusListener;
import com.jd.smart.jdlink.config.ble.core.BleGattConnector;
import com.jd.smart.jdlink.config.model.ConfigParams;

/**
 * Configuration of a Bluetooth LE product: a BleConfigSession gives each device it finds the
 * Wi-Fi credentials, and a direct process finds the devices once they joined the network.
 */
public class BleConfigProcess extends ConfigProcess implements WifiStatusListener {

    private final ConfigParams params;
    private final DirectConfigProcess network;
    private BleConfigSession session;

    public BleConfigProcess(ConfigParams params) {
        this.params = params;
        network = new DirectConfigProcess(params);
    }

    @Override
    public void setCallback(ScanListener callback) {
        super.setCallback(callback);
        // Without this forward the inner process would have no listener, and devices it finds
        // would go unreported.
        network.setCallback(callback);
    }

    @Override
    public void start() {
        // The session is built at most once per start/stop cycle. A second start without a stop
        // only starts the network side again. stop sets the field to null, so the next start
        // builds a fresh session.
        if (session == null) {
            session = new BleConfigSession();
            session.setConnector(new BleGattConnector(LinkApplication.getAppContext(), session));
            // Each device the scan reports is configured with this process as its
            // WifiStatusListener, which is why onWifiStatus and onDebugLog land here.
            session.setScanListener(device -> session.configureWifi(params.wifi_ssid, params.wifi_password, device, this));
            session.restartScan();
        }
        network.start();
    }

    @Override
    public void stop() {
        if (session != null) {
            // The session is destroyed and dropped before the network side stops, so a later start
            // builds a new session and does not reuse the old one.
            session.destroy();
            session = null;
        }
        network.stop();
    }

    @Override
    public void onWifiStatus(String address, int status) {
        Logger.debug("BleConfigProcess", address + " Wi-Fi status " + status);
    }

    @Override
    public void onDebugLog(String log) {
        Logger.debug("BleConfigProcess", log);
    }
}
