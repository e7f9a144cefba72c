/*
 * Stand-in for a Bluetooth LE device waiting for Wi-Fi configuration (a device; not rebuilt here),
 * on Robolectric's Bluetooth shadows. It advertises the configuration service to running scans,
 * takes the phone's GATT connection, exchanges X25519 keys when it asks for security, takes the
 * SSID and password, and reports that it joined the Wi-Fi (status 2) when they are the router's
 * (those of the JDLink stand-in), or else that it did not (3). Its answers come as notifications,
 * a moment after each message, as over the air. It keeps the messages it got.
 */
package linkstubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jd.smart.jdlink.config.ble.base.BleConstants;
import com.jd.smart.jdlink.config.ble.base.BleTLV;
import com.jd.smart.jdlink.config.ble.base.TlvCodec;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BlePeripheral {

    public final String address;
    private final boolean secure, answers;
    /** What the phone configured; whether the credentials came ciphered. */
    public volatile String ssid, password;
    public volatile boolean credentialsCiphered;
    /** The messages it got, as "operate type:tag" (hex), in order. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private byte[] phoneKey, secret;
    private long sent, received;
    private byte[] message;
    private int frames, operateType, length;

    /** Once on the Wi-Fi, the device shows on the network as this scan result (mac, feedid...). */
    public volatile org.json.JSONObject onNetwork;

    /** secure: asks for the key exchange; answers: takes the connection at all. */
    public BlePeripheral(String address, boolean secure, boolean answers) {
        this.address = address;
        this.secure = secure;
        this.answers = answers;
    }

    /** Shows itself to the phone's running LE scans. */
    public void advertise(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, (byte) 0xB0, (byte) 0xFF,
                15, (byte) 0xFF, 0x34, 0x12, 1, (byte) (secure ? 1 : 0), 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), -50, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Takes the phone's connection once the phone has asked for one; false before that. */
    public boolean accept() {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) return false;
        if (gatt == gatts.get(gatts.size() - 1)) return true;
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleConstants.WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(BleConstants.NOTIFY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                phone.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] frame = c.getValue().clone();
                phone.onCharacteristicWrite(g, c, status);
                air.post(() -> receive(frame));
            }
        });
        shadow.addDiscoverableService(service);
        if (answers) shadow.notifyConnection(address);
        return true;
    }

    private void receive(byte[] frame) {
        frame = cipher(frame, false);
        if (frame[1] == 0) {
            frames = frame[0] & 0xff;
            operateType = frame[5] & 0xff;
            length = (frame[6] & 0xff) | (frame[7] & 0xff) << 8;
            message = Arrays.copyOfRange(frame, 8, frame.length);
        } else {
            byte[] more = Arrays.copyOfRange(frame, 4, frame.length);
            byte[] joined = Arrays.copyOf(message, message.length + more.length);
            System.arraycopy(more, 0, joined, message.length, more.length);
            message = joined;
        }
        if ((frame[1] & 0xff) == frames - 1) {
            try {
                handle(operateType, TlvCodec.decodeTlvs(length, message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void handle(int operateType, List<BleTLV> tlvs) throws Exception {
        for (BleTLV tlv : tlvs) {
            messages.add(operateType + ":" + Integer.toHexString(tlv.getTag()));
            switch (tlv.getTag()) {
                case 0xFEF9: // the phone's public key
                    phoneKey = tlv.getValue();
                    answer(19, new BleTLV(0xFEF9, new byte[]{0}));
                    return;
                case 0xFEF8: { // the phone reads ours: the secret holds from the next frame on
                    KeyPair keys = KeyPairGenerator.getInstance("X25519", agreementProvider()).generateKeyPair();
                    answer(17, new BleTLV(0xFEF8, keys.getPublic().getEncoded()));
                    KeyAgreement agreement = KeyAgreement.getInstance("X25519", agreementProvider());
                    agreement.init(keys.getPrivate());
                    agreement.doPhase(KeyFactory.getInstance("X25519", agreementProvider()).generatePublic(new X509EncodedKeySpec(phoneKey)), true);
                    secret = agreement.generateSecret();
                    return;
                }
                case 0xFEF7:
                    ssid = text(tlv.getValue());
                    credentialsCiphered = secret != null;
                    break;
                case 0xFEF6:
                    password = text(tlv.getValue());
                    break;
                case 0xFEF2: // the phone leaves
                    answer(19, new BleTLV(0xFEF2, new byte[]{0}));
                    return;
                default:
                    break;
            }
        }
        if (operateType == 3 && ssid != null && password != null) {
            answer(19, new BleTLV(0xFEF7, new byte[]{0}));
            boolean joins = com.jd.smart.jdlink.JDLink.getInstance().joins(ssid, password);
            answer(23, new BleTLV(0xFEF1, new byte[]{(byte) (joins ? 2 : 3)})); // on the Wi-Fi, or not
            if (joins && onNetwork != null) com.jd.smart.jdlink.JDLink.getInstance().joined(onNetwork);
        }
    }

    private void answer(int operateType, BleTLV tlv) {
        for (byte[] frame : TlvCodec.buildFrames(0, TlvCodec.encodeTlvs(operateType, Collections.singletonList(tlv)))) {
            notify.setValue(cipher(frame, true));
            phone.onCharacteristicChanged(gatt, notify);
        }
    }

    private static java.security.Provider agreementProvider() throws Exception {
        java.security.Provider jdk = java.security.Security.getProvider("SunEC");
        return jdk != null ? jdk : KeyAgreement.getInstance("X25519").getProvider();
    }

    private static String text(byte[] value) {
        int end = value.length;
        while (end > 0 && value[end - 1] == 0) end--;
        return new String(value, 0, end, StandardCharsets.UTF_8);
    }

    /** AES-128-CTR under the shared secret, once there is one; the phone's IVs count its frames. */
    private byte[] cipher(byte[] frame, boolean out) {
        if (!secure || secret == null) return frame;
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
            // the phone's outgoing frames are numbered 1.., its incoming (ours) 2..
            byte[] iv = ByteBuffer.allocate(16).put((byte) (out ? 2 : 1)).putLong(8, out ? sent++ : received++).array();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(frame);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
