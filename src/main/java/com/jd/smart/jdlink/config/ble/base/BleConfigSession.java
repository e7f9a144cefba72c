/*
 * Provisions a Bluetooth LE device with Wi-Fi credentials. Scan advertisements are filtered and
 * reported to a scan listener, and configureWifi connects to a chosen device. After service
 * discovery the session either starts a public-key exchange, when the cipher's security is on, or
 * sends the SSID and password as TLV frames. Outgoing frames are written one at a time: each write
 * callback moves to the next, and a 500 ms fallback ends the send. Incoming notifications are
 * reassembled into one frame and dispatched by operate type. All listener calls, send steps and
 * the 20 s connect timeout go through a main-looper handler.
 */
package com.jd.smart.jdlink.config.ble.base;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jd.lib.link.log.Logger;
import com.jd.smart.jdlink.JDLinkBle;
import com.jd.smart.jdlink.config.ble.core.AdRecord;
import com.jd.smart.jdlink.config.ble.core.BleConfig;
import com.jd.smart.jdlink.config.ble.core.BleConnector;
import com.jd.smart.jdlink.config.ble.core.BleGattCallback;
import com.jd.smart.jdlink.config.ble.core.BleService;
import com.jd.smart.jdlink.config.ble.core.BluetoothLeDevice;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BleConfigSession extends BleGattCallback {
    /**
     * Handler message codes; MSG_NEXT_SEND_DATA is the 500 ms fallback that ends a send when no
     * write callback arrives in time.
     */
    private static final int MSG_SEND_DATA = 1;
    private static final int MSG_END_SEND_DATA = 2;
    private static final int MSG_NEXT_SEND_DATA = 3;
    private static final int MSG_CONNECT_TIMEOUT = 4;
    private static final int MSG_SCAN_RESULT = 5;
    private static final int MSG_WIFI_STATUS = 6;
    private static final int MSG_DEBUG_LOG = 7;

    /**
     * Set only by destroy; restartScan checks it so no scan starts after teardown.
     */
    public boolean destroyed;

    private Handler handler;

    private BleConnector connector;
    private BleConfig writeCharacteristic;

    private BleScanListener scanListener;
    private WifiStatusListener wifiListener;

    private BlockingQueue<BleDevice> pendingDevices;
    /**
     * Starts at 2. In mode 2 queued pendingDevices are connected in turn, and a successful
     * credential write is followed by a disconnect request; configureWifi switches to 1.
     */
    private int mode = 2;
    /**
     * Set when a connect request goes out; cleared on immediate failure, on the connect timeout,
     * or on a disconnect response of 0. While it is set, scans do not move lastAddress and the
     * pending queue is not drained.
     */
    private boolean connecting;

    /**
     * sending, packetIndex and packets form one send cursor that dispatchMessage, sendPackets and
     * the write callback all advance or reset.
     */
    private boolean sending;
    private int packetIndex;
    private List<byte[]> packets;

    /**
     * Reassembly state for multi-frame notifications; -1 and null mean no frame is in progress.
     */
    private int frameCount = -1;
    private int frameSeq = -1;
    private int frameType = -1;
    private int frameLength = -1;
    private byte[] frameData = null;

    private String ssid;
    private String password;

    /**
     * Address used for writes, disconnects and Wi-Fi status reports; most GATT callbacks overwrite
     * it with their device's address.
     */
    private String lastAddress;

    /**
     * The handler runs on the main looper, so dispatchMessage and every listener call run on the
     * main thread.
     */
    public BleConfigSession() {
        pendingDevices = new LinkedBlockingQueue<>();
        handler = new BleHandler(this, Looper.getMainLooper());
    }

    public void setConnector(BleConnector connector) {
        this.connector = connector;
    }

    /**
     * Stops first so two scans never overlap; without a connector, or after destroy, it only
     * stops.
     */
    public void restartScan() {
        stopScan();
        if (connector != null && !destroyed) {
            connector.startScan();
        }
    }

    public void stopScan() {
        if (connector != null) {
            connector.stopScan();
        }
    }

    private void disconnect(String address) {
        if (connector != null) {
            connector.disconnect(address);
        }
    }

    public void setScanListener(BleScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * The credentials are stored for later: they are sent after service discovery, or after the
     * key exchange when security is on. The connect itself completes asynchronously.
     */
    public void configureWifi(String ssid, String password, BleDevice device,
        WifiStatusListener wifiStatusListener) {
        this.ssid = ssid;
        this.password = password;
        this.wifiListener = wifiStatusListener;

        mode = 1;
        connectDevice(device);
    }

    /**
     * Returns 0 when the queue is null, so callers need no null check of their own.
     */
    private synchronized int pendingCount() {
        return pendingDevices == null ? 0 : pendingDevices.size();
    }

    /**
     * Takes the next queued device only when no connect is in flight and mode is 2; a null poll
     * result is ignored by connectDevice.
     */
    private void connectNextPending() {
        if (!connecting && mode == 2 && pendingCount() > 0) {
            connectDevice(pendingDevices.poll());
        }
    }

    /**
     * Stops scanning and drops the previous link before the new connect, so only one device is
     * served at a time. A null device does nothing.
     */
    private void connectDevice(BleDevice device) {
        if (device != null) {
            stopScan();

            disconnect(lastAddress);

            requestConnect(device);
        }
    }

    /**
     * The 20 s timeout is armed before connect is called, so a request that never gets a callback
     * still frees the session. If connect fails at once, the session rescans, disconnects, clears
     * the timeout and tries the next pending device. Returns true when nothing was attempted
     * because the connector or device is null. On success, the cipher takes the device's
     * advertised security, which later decides the discovery branch and encode/decode.
     */
    private boolean requestConnect(BleDevice device) {
        if (connector != null && device != null) {
            connecting = true;

            removeMessages(MSG_CONNECT_TIMEOUT);
            sendMessageDelayed(obtainMessage(MSG_CONNECT_TIMEOUT, null), 20000);

            if (!connector.connect(device.getAddress())) {
                Logger
                    .debug(TAG,
                        "请求连接失败：" + device.getAddress());
                notifyDebugLog(
                    "请求连接失败：" + device.getAddress());
                Logger.debug("HOU",
                    "JDBleGattAdapter 请求连接失败 startScan");
                restartScan();

                disconnect(device.getAddress());

                connecting = false;
                removeMessages(MSG_CONNECT_TIMEOUT);
                connectNextPending();

                return false;
            }

            Logger.debug(TAG, "正在请求连接: " + device.getAddress());
            notifyDebugLog(
                "正在请求连接：" + device.getAddress());

            BleCipher.getInstance().setSecurity(device.getSecurity());
        }
        return true;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] advertisement) {
        super.onLeScan(device, rssi, advertisement);
        handleAdvertisement(device, rssi, advertisement);
    }

    private void handleAdvertisement(BluetoothDevice device, int rssi,
        byte[] advertisement) {
        // Sends and disconnects target lastAddress; a scan moves it only while no device is being
        // connected or served.
        if (!connecting) lastAddress = device.getAddress();

        BluetoothLeDevice bluetoothLeDevice = new BluetoothLeDevice(device,
            rssi, advertisement, System.currentTimeMillis());

        Collection<AdRecord> adRecords = bluetoothLeDevice.getAdRecordStore()
            .getRecordsAsCollection();
        // Each type-3 record overwrites isValidDevice, so the last service-UUID list decides. Type
        // 255 supplies the manufacturer data.
        if (adRecords.size() > 0) {
            boolean isValidDevice = false;
            byte[] manufactureData = null;

            for (AdRecord record : adRecords) {
                int type = record.getType();
                if (type == 3) {// 16-bit service UUID list
                    isValidDevice = BleConstants.containsServiceUuid(record.getData());
                } else if (type == 255) {// manufacturer specific data
                    manufactureData = record.getData();
                }
            }

            // The manufacturer data must hold at least 14 bytes before BleDevice parses it, and
            // only chip type 1 is reported to the listener.
            if (isValidDevice && manufactureData != null
                && manufactureData.length >= 14) {
                BleDevice bleDevice = new BleDevice(device, manufactureData);
                if (bleDevice.getChipType() == 1) {
                    notifyScanResult(bleDevice);
                }
            }
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        super.onConnected(device);
        handleConnected(device);
    }

    private void handleConnected(BluetoothDevice device) {
        Logger.debug(TAG, "onConnected address = " + device.getAddress());
        notifyDebugLog("onConnected address = " + device.getAddress());

        // Connect, disconnect, discovery, write and notify callbacks all repoint lastAddress at
        // their device, whatever connecting says.
        lastAddress = device.getAddress();
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        super.onDisconnected(device);
        handleDisconnected(device);
    }

    private void handleDisconnected(BluetoothDevice device) {
        Logger.debug(TAG, "onDisConnected address = " + device.getAddress());
        notifyDebugLog(
            "onDisConnected address = " + device.getAddress());

        lastAddress = device.getAddress();

        Logger.debug("HOU", "JDBleGattAdapter onDisConnected startScan");
        // Each disconnect restarts scanning, including one the session asked for itself.
        restartScan();
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device) {
        super.onServicesDiscovered(device);
        Logger.debug(TAG,
            "onServicesDiscovered address = " + device.getAddress());
        notifyDebugLog(
            "onServicesDiscovered address = " + device.getAddress());

        lastAddress = device.getAddress();
        handleServicesDiscovered(device);
    }

    /**
     * Notify is enabled before the first write so the device's reply is not missed; a missing
     * notify characteristic is skipped without stopping. The secured path sends the app public key
     * as TLV 0xFEF9 with operate type 3 to target 0. The device's operate-type 19 acknowledgement
     * then continues the exchange in handleResponse.
     */
    private void handleServicesDiscovered(BluetoothDevice device) {
        BleService service = connector.getService(device.getAddress(),
            BleConstants.SERVICE_UUID);
        if (service == null) {
            Logger.error(new ClassCastException("ble gatt service is empty"));
            return;
        }

        BleConfig notifyCharacteristic = service
            .getCharacteristic(BleConstants.NOTIFY_CHAR_UUID);
        if (notifyCharacteristic != null) {
            connector.enableNotify(device.getAddress(),
                notifyCharacteristic);
        }

        writeCharacteristic = service
            .getCharacteristic(BleConstants.WRITE_CHAR_UUID);
        if (writeCharacteristic == null) {
            Logger.error(new ClassCastException("ble write character is empty"));
            return;
        }

        if (BleCipher.getInstance().isSecurityEnabled()) {
            byte[] appPubKey = JDLinkBle.getInstance().getPublicKey();
            if (appPubKey == null) {
                Logger.debug(TAG, "appPubKey is empty");
                return;
            }
            Logger.debug(TAG, "发送 appPubKey = " + ByteUtils.toHex(appPubKey));
            BleTLV appPubKeyTlv = new BleTLV(0xFEF9, appPubKey);
            sendTlv(0, 3, appPubKeyTlv);
        } else {
            Logger.debug(TAG, "发送WiFi的SSID和密码");
            sendWifiCredentials(BleCipher.getInstance().getTargetId(), 3);
        }
    }

    /**
     * Encodes one TLV with its operate type, splits it into frames for the target and queues them;
     * a null TLV sends nothing.
     */
    private void sendTlv(int target, int operateType, BleTLV tlv) {
        if (tlv == null) {
            return;
        }
        sendPackets(TlvCodec.buildFrames(target, TlvCodec.encodeTlv(operateType, tlv)));
    }

    /**
     * Null credentials become empty strings, so both TLVs (0xFEF7 SSID, 0xFEF6 password) are
     * always sent. getBytes uses the platform default charset.
     */
    private void sendWifiCredentials(int target, int operateType) {
        if (ssid == null) {
            ssid = "";
        }
        if (password == null) {
            password = "";
        }
        List<BleTLV> tlvs = new ArrayList<>();
        BleTLV ssidTlv = new BleTLV(0xFEF7, ByteUtils.encodeBytes(ssid.getBytes()));
        tlvs.add(ssidTlv);
        BleTLV pwdTlv = new BleTLV(0xFEF6, ByteUtils.encodeBytes(password.getBytes()));
        tlvs.add(pwdTlv);

        List<byte[]> frames = TlvCodec.buildFrames(target, TlvCodec.encodeTlvs(operateType, tlvs));

        this.sendPackets(frames);
    }

    /**
     * An empty or null list is ignored and leaves any running send untouched.
     */
    private void sendPackets(List<byte[]> packets) {
        if (packets == null || packets.isEmpty()) {
            return;
        }

        // A send under way keeps its packets: these follow them.
        if (sending && packetIndex < this.packets.size()) {
            this.packets = new ArrayList<>(this.packets);
            this.packets.addAll(packets);
            return;
        }

        // With no send under way, the new list replaces the old one and the cursor restarts at 0.
        this.packets = packets;

        sending = true;
        packetIndex = 0;

        // A fallback or an end left from an earlier send would otherwise clear sending in the
        // middle of this one.
        removeMessages(MSG_NEXT_SEND_DATA);
        removeMessages(MSG_END_SEND_DATA);
        sendMessage(obtainMessage(MSG_SEND_DATA, null));
    }

    private void writeData(byte[] data) {
        // Resolves the write characteristic again if discovery did not store it. It uses
        // lastAddress, so the target is whichever device last raised a callback, scans aside
        // while one is served.
        if (writeCharacteristic == null && connector != null) {
            BleService service = connector.getService(lastAddress,
                BleConstants.SERVICE_UUID);
            if (service != null) {
                writeCharacteristic = service
                    .getCharacteristic(BleConstants.WRITE_CHAR_UUID);
            }
        }
        // An empty encode result skips the write, so no write callback follows; the 500 ms
        // fallback then ends the send without the remaining packets.
        if (writeCharacteristic != null && connector != null) {
            byte[] value = BleCipher.getInstance().encode(data);
            if (value == null || value.length == 0) {
                Logger.debug(TAG, "encode value is empty");
                return;
            }
            Logger.debug(TAG, "发送蓝牙数据：" + ByteUtils.toHex(value));
            notifyDebugLog("发送蓝牙数据：" + ByteUtils.toHex(value));

            writeCharacteristic.setValue(value);
            connector.sendConfig(lastAddress, writeCharacteristic, "");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothDevice device, byte[] data) {
        super.onCharacteristicWrite(device, data);
        handleCharacteristicWrite(device, data);
    }

    /**
     * A write callback means the current packet went out. It moves to the next packet and cancels
     * the pending fallback so that fallback cannot end the send early. Example with 2 packets:
     * write 0, callback, index 1, write 1, callback, index 2 equals size, END clears sending.
     */
    private void handleCharacteristicWrite(BluetoothDevice device,
        byte[] value) {
        Logger.debug(TAG,
            "onCharacteristicWrite address = " + device.getAddress());

        lastAddress = device.getAddress();

        if (sending) {
            packetIndex++;
            removeMessages(MSG_NEXT_SEND_DATA);
            sendMessage(obtainMessage(MSG_SEND_DATA, null));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothDevice device, byte[] data) {
        super.onCharacteristicChanged(device, data);
        handleCharacteristicChanged(device, data);
    }

    /**
     * Frame layout: byte 0 is the frame count and byte 1 the sequence. The first frame also
     * carries the operate type at byte 5, a little-endian payload length at bytes 6–7, and data
     * from byte 8; later frames carry data from byte 4.
     */
    private void handleCharacteristicChanged(BluetoothDevice device,
        byte[] value) {
        Logger.debug(TAG,
            "onCharacteristicChanged address = " + device.getAddress());
        lastAddress = device.getAddress();
        // Raw values under 5 bytes are dropped before decoding; decoded values under 4 bytes are
        // dropped below.
        if (value != null && value.length >= 5) {
            byte[] decodeValue = BleCipher.getInstance().decode(value);
            if (decodeValue == null || decodeValue.length == 0) {
                Logger.debug(TAG, "decode value is empty");
                return;
            }
            Logger.debug(TAG,
                "接收蓝牙数据：" + ByteUtils.toHex(decodeValue));
            notifyDebugLog(
                "接收蓝牙数据：" + ByteUtils.toHex(decodeValue));

            if (decodeValue.length < 4) {
                Logger.debug(TAG, "decode value is too short");
                return;
            }

            // This local frameSeq shadows the field; the field holds the last accepted sequence.
            int frameSeq = ByteUtils.toUnsigned(decodeValue[1]);
            // A sequence-0 frame of 4 to 7 decoded bytes fails the length test and falls through
            // to the reset below.
            if (frameSeq == 0 && decodeValue.length >= 8) {
                this.frameSeq = frameSeq;
                this.frameCount = ByteUtils.toUnsigned(decodeValue[0]);
                this.frameType = ByteUtils.toUnsigned(decodeValue[5]);
                this.frameLength = ByteUtils.toInt(Arrays.copyOfRange(decodeValue, 6, 8),
                    ByteOrder.LITTLE_ENDIAN);
                this.frameData = Arrays.copyOfRange(decodeValue, 8,
                    decodeValue.length);
            } else if (frameSeq != 0 && frameSeq == this.frameSeq + 1) {
                this.frameSeq = frameSeq;
                frameData = ByteUtils.concat(frameData, Arrays.copyOfRange(decodeValue, 4,
                    decodeValue.length));
            } else {
                frameCount = -1;
                this.frameSeq = -1;
                frameType = -1;
                frameLength = -1;
                frameData = null;
            }

            // Example: with count 2, frame 0 stores its data and frame 1 appends; since 1 equals 2
            // − 1, the frame is handled. With count 1, frame 0 completes at once. After a reset,
            // frameCount is -1, so no sequence matches.
            if (frameSeq == frameCount - 1) {
                handleResponse(frameData, frameType, frameLength);
            }
        }
    }

    /**
     * Operate type 17 carries the device public key: the shared secret is derived and the
     * credentials follow. Type 19 acknowledges writes, and types 22 and 23 report Wi-Fi status.
     * Each branch acts on the first matching tag and stops.
     */
    private void handleResponse(byte[] value, int operateType, int length) {
        if (value == null || value.length == 0) {
            return;
        }
        Logger.debug(TAG,
            "operateType = " + operateType + " value = " + ByteUtils.toHex(value));
        List<BleTLV> tlvList = TlvCodec.decodeTlvs(length, value);

        // The device key comes in tag 0xFEF8; a TLV list without it sends nothing more.
        if (operateType == 17) {
            for (BleTLV tlv : tlvList) {
                if (tlv.getTag() == 0xFEF8) {
                    byte[] devPubKey = tlv.getValue();
                    if (devPubKey == null) {
                        Logger.debug(TAG, "devPubKey is empty");
                        return;
                    }
                    Logger.debug(TAG, "devPubKey = " + ByteUtils.toHex(devPubKey));
                    JDLinkBle.getInstance().sharedSecret(devPubKey);

                    Logger.debug(TAG, "发送WiFi的SSID和密码");
                    sendWifiCredentials(BleCipher.getInstance().getTargetId(), 3);
                    break;
                }
            }

        } else if (operateType == 19) {
            // An 0xFEF9 acknowledgement means the app key was stored, so the device key is
            // requested next with an empty 0xFEF8 TLV using operate type 1.
            for (BleTLV tlv : tlvList) {
                if (tlv.getTag() == 0xFEF9) {
                    Logger.debug(TAG, "APP公钥写入成功！读取设备公钥");
                    BleTLV devPubKeyTlv = new BleTLV(0xFEF8, 0, new byte[0]);
                    sendTlv(0, 1, devPubKeyTlv);
                    break;

                } else if (tlv.getTag() == 0xFEF7 || tlv.getTag() == 0xFEF6) {
                    int wifiStatus = ByteUtils.toInt(tlv.getValue(), ByteOrder.LITTLE_ENDIAN);
                    Logger.debug(TAG,
                        "收到写入WiFi信息响应:tag = " + tlv.getTag() + " value = " + wifiStatus);
                    // Only status 0 stops the loop; any other status leaves later TLVs to be
                    // examined.
                    if (wifiStatus == 0) {
                        if (mode == 2) {// 多设备指令发送成功后主动断开设备
                            Logger.debug(TAG,
                                "批量配网 -- APP发送指令，设备断开蓝牙");

                            // Value 1 asks the device to disconnect after a batch credential
                            // write.
                            BleTLV appDisconnectTlv = new BleTLV(0xFEF2, new byte[]{1});
                            sendTlv(BleCipher.getInstance().getTargetId(), 3,
                                appDisconnectTlv);
                        }

                        break;
                    }
                } else if (tlv.getTag() == 0xFEF2) {
                    // Any 0xFEF2 response rescans and drops the link; only value 0 also frees the
                    // session and moves to the next queued device.
                    int disconnect = ByteUtils.toInt(tlv.getValue(), ByteOrder.LITTLE_ENDIAN);
                    Logger.debug(TAG,
                        "收到BLE断开连接响应:tag = " + tlv.getTag() + " value = " + disconnect);
                    Logger.debug("HOU",
                        "JDBleGattAdapter 收到BLE断开连接响应 startScan");
                    restartScan();

                    disconnect(lastAddress);

                    // APP主动断开连接
                    if (disconnect == 0) {
                        Logger.debug(TAG, "收到BLE断开连接响应:APP断开连接BLE");

                        connecting = false;
                        removeMessages(MSG_CONNECT_TIMEOUT);
                        connectNextPending();

                        break;
                    }
                }
            }

        } else if ((operateType == 23) || (operateType
            == 22)) {
            // Status in tag 0xFEF1 goes to the Wi-Fi listener; type 23 also expects an 0xFEF1
            // acknowledgement of 0 sent with operate type 7.
            for (BleTLV tlv : tlvList) {
                if (tlv.getTag() == 0xFEF1) {
                    int wifiStatus = ByteUtils.toInt(tlv.getValue(), ByteOrder.LITTLE_ENDIAN);
                    Logger.debug(TAG, "tag = " + tlv.getTag() + " wifiStatus = " + wifiStatus);
                    notifyWifiStatus(lastAddress, wifiStatus);
                    if (operateType == 23) {
                        BleTLV responseTlv = new BleTLV(0xFEF1, new byte[]{0});
                        sendTlv(BleCipher.getInstance().getTargetId(), 7,
                            responseTlv);
                    }
                    // Status 2 triggers a disconnect request with value 2.
                    if (wifiStatus == 2) {// 单个设备指令发送成功后主动断开设备
                        Logger.debug(TAG,
                            "单个配网 -- APP发送指令，设备断开蓝牙");

                        BleTLV appDisconnectTlv = new BleTLV(0xFEF2, new byte[]{2});
                        sendTlv(BleCipher.getInstance().getTargetId(), 3,
                            appDisconnectTlv);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBleNotSupported() {
        super.onBleNotSupported();
        Logger.error(new ClassCastException("not supported ble"));
    }

    @Override
    public void onNoBluetoothAdapter() {
        super.onNoBluetoothAdapter();
        Logger.error(new ClassCastException("no bluetooth adapter"));
    }

    /**
     * Listener calls are posted, not made inline, so they run on the handler's thread.
     */
    private void notifyScanResult(BleDevice bleDevice) {
        sendMessage(obtainMessage(MSG_SCAN_RESULT, new Object[]{bleDevice}));
    }

    private void notifyWifiStatus(String address, int wifiStatus) {
        sendMessage(obtainMessage(MSG_WIFI_STATUS, new Object[]{
            address, wifiStatus}));
    }

    private void notifyDebugLog(String debugLog) {
        sendMessage(obtainMessage(MSG_DEBUG_LOG, new Object[]{
            debugLog}));
    }

    /**
     * Wraps the payload as msg.obj for the handler; the payloads are Object arrays whose length
     * dispatchMessage checks.
     */
    private Message obtainMessage(int what, Object objects) {
        return Message.obtain(handler, what, objects);
    }

    private void removeMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    private void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    /**
     * With no handler the message runs inline, ignoring the delay; on an interrupted thread it is
     * dropped, even a connect timeout.
     */
    private void sendMessageDelayed(Message msg, long delayMillis) {
        if (handler == null) {
            dispatchMessage(msg);
        } else if (!Thread.currentThread().isInterrupted()) {
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Runs every deferred step. The send cursor, connect flag and listeners are only touched here
     * or by the callbacks.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_DATA:
                // Each written packet arms a 500 ms fallback that a write callback cancels. An
                // index past the end does nothing, and an index equal to size ends the send.
                if (packetIndex < packets.size()) {
                    writeData(packets.get(packetIndex));

                    sendMessageDelayed(obtainMessage(MSG_NEXT_SEND_DATA, null), 500);

                } else if (packetIndex == packets.size()) {
                    sendMessage(obtainMessage(MSG_END_SEND_DATA, null));
                }
                break;
            case MSG_END_SEND_DATA:
                sending = false;
                break;
            // The fallback ends the send; later write callbacks then see sending false and do not
            // advance.
            case MSG_NEXT_SEND_DATA:
                sending = false;
                break;

            // The timeout frees the session without disconnecting, then tries the next queued
            // device.
            case MSG_CONNECT_TIMEOUT:
                connecting = false;
                connectNextPending();
                break;

            case MSG_SCAN_RESULT: {
                Object[] objs = (Object[]) msg.obj;
                if (objs == null || objs.length != 1) {
                    Logger.debug(TAG, "MSG_SCAN_RESULT didn't got enough params");
                } else {
                    if (scanListener != null) {
                        scanListener.onScanResult((BleDevice) objs[0]);
                    }
                }
            }
            break;

            case MSG_WIFI_STATUS: {
                Object[] objs = (Object[]) msg.obj;
                if (objs == null || objs.length != 2) {
                    Logger.debug(TAG, "MSG_WIFI_STATUS didn't got enough params");
                } else {
                    if (wifiListener != null) {
                        wifiListener.onWifiStatus((String) objs[0],
                            (Integer) objs[1]);
                    }
                }
            }
            break;
            // Debug logs go to the Wi-Fi listener, so those raised before configureWifi sets it
            // are dropped.
            case MSG_DEBUG_LOG: {
                Object[] objs = (Object[]) msg.obj;
                if (objs == null || objs.length != 1) {
                    Logger.debug(TAG, "MSG_DEBUG_LOG didn't got enough params");
                } else {
                    if (wifiListener != null) {
                        wifiListener.onDebugLog((String) objs[0]);
                    }
                }
            }
            break;
        }
    }

    /**
     * Pending handler messages are cleared first so no timeout or send step runs after teardown.
     * The connector is then released and the last device disconnected. Clearing connector turns
     * later scan, connect and disconnect calls into no-ops.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (connector != null) {
            connector.release();
            disconnect(lastAddress);
        }
        connector = null;
        if (pendingDevices != null) {
            if (pendingCount() > 0) {
                pendingDevices.clear();
            }
        }
    }

    /**
     * Forwards every message to the owning session on the handler's looper thread.
     */
    private static class BleHandler extends Handler {

        private final BleConfigSession owner;

        BleHandler(BleConfigSession owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner != null) {
                owner.dispatchMessage(msg);
            }
        }

    }
}
