/*
 * Implements BleConnector on the platform Bluetooth stack, forwarding scan results, connection
 * changes, discovered services, writes and notifications to one BleGattCallback. Each connected
 * address maps to its BluetoothGatt, and the GATT calls look the address up there, doing nothing
 * or returning false or null when it is absent. A connect starts service discovery as soon as the
 * link is up. A caller therefore waits for onServicesDiscovered before getService, enableNotify
 * and sendConfig. release stops scanning and closes every link.
 */
package com.jd.smart.jdlink.config.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A BleConnector over android.bluetooth: LE scan, GATT connect, services, notify and write. */
public class BleGattConnector implements BleConnector {

    /** The descriptor that switches a characteristic's notifications on. */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BleGattCallback callback;
    /**
     * Keyed by address. An entry is added on connect and removed only by disconnect or release,
     * not when the link drops, so isConnected means a GATT object is held, not that the link is
     * up.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Keeps the same scan from starting twice and a scan that is not running from being stopped.
     */
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Passes the raw advertisement bytes, or null when the result has no scan record.
            callback.onLeScan(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                callback.onConnected(gatt.getDevice());
                // Service discovery starts as soon as the link is up, and its result comes through
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt stays in the map until disconnect is called for this address.
                callback.onDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is forwarded.
            if (status == BluetoothGatt.GATT_SUCCESS) callback.onServicesDiscovered(gatt.getDevice());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(gatt.getDevice(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt.getDevice(), characteristic.getValue());
        }
    };

    public BleGattConnector(Context context, BleGattCallback callback) {
        // Keeps the application context so the connector holds no activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    @Override
    public void startScan() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            callback.onNoBluetoothAdapter();
            return;
        }
        // A missing adapter is reported before missing LE support, and either one ends the call
        // without scanning.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callback.onBleNotSupported();
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A null scanner, as when Bluetooth is off, skips the scan without any callback.
        if (scanner != null && !scanning) {
            scanning = true;
            scanner.startScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // scanning is cleared even when no scanner is available, so a later startScan can run
        // again.
        if (scanner != null && scanning) scanner.stopScan(scanCallback);
        scanning = false;
    }

    @Override
    public boolean connect(String address) {
        BluetoothAdapter adapter = adapter();
        // A null or malformed address fails before any link is touched.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        // Closes any earlier gatt for this address first, so each address holds at most one.
        disconnect(address);
        // autoConnect false asks for a direct connection now. The outcome arrives later in
        // onConnectionStateChange, so true here only means the attempt started.
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        if (gatt == null) return false;
        gatts.put(address, gatt);
        return true;
    }

    @Override
    public BleService getService(String address, UUID serviceUUID) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUUID);
        // Null before discovery has completed or when the device lacks the service.
        return service == null ? null : new BleService(service);
    }

    @Override
    public void enableNotify(String address, BleConfig characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) return;
        // Local notification routing is not enough on its own: the device sends notifications only
        // after its client config descriptor is written with ENABLE_NOTIFICATION_VALUE.
        gatt.setCharacteristicNotification(characteristic.characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is asynchronous, and a BluetoothGatt runs one operation at a
            // time, so a write issued before it completes may be rejected.
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public boolean sendConfig(String address, BleConfig characteristic, String cmdName) {
        BluetoothGatt gatt = gatts.get(address);
        // The value must already be set on the characteristic through BleConfig.setValue.
        return gatt != null && gatt.writeCharacteristic(characteristic.characteristic);
    }

    @Override
    public boolean isConnected(String address) {
        return gatts.containsKey(address);
    }

    @Override
    public boolean isBound(String address) {
        BluetoothAdapter adapter = adapter();
        // Bond state comes from the adapter, not the map, so it can be read without a connection.
        return adapter != null && adapter.getRemoteDevice(address).getBondState() == BluetoothDevice.BOND_BONDED;
    }

    @Override
    public boolean bind(String address, BleConfig cfg) {
        BluetoothAdapter adapter = adapter();
        // True only means bonding has started.
        return adapter != null && adapter.getRemoteDevice(address).createBond();
    }

    @Override
    public void disconnect(String address) {
        // Removing first means a second call finds nothing and does nothing.
        BluetoothGatt gatt = address == null ? null : gatts.remove(address);
        if (gatt != null) {
            // Disconnect and then close release the client; after close this gatt gets no more
            // callbacks.
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void release() {
        stopScan();
        // Iterates a copy of the keys because disconnect removes entries from the map during the
        // loop.
        for (String address : gatts.keySet().toArray(new String[0])) disconnect(address);
    }
}
