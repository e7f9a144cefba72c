package com.jd.smart.jdlink.config.ble.base;

import com.jd.smart.jdlink.JDLinkBle;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of a configuration session's frames. A device that asks for security gets its frames
 * ciphered once the keys are exchanged: AES-128-CTR with the first 16 bytes of SHA-256 of the
 * shared secret, the IV counting the frames each way from 0. Before that, and for a plain device,
 * frames go as they are.
 */
public final class BleCipher {

    private static final BleCipher INSTANCE = new BleCipher();
    /** The device endpoint that configuration messages go to. */
    private static final int TARGET_ID = 1;

    private boolean security;
    private byte[] secret;
    private long sent, received;

    public static BleCipher getInstance() {
        return INSTANCE;
    }

    /** A new device: its security (0 plain), and no keys yet. */
    public synchronized void setSecurity(int security) {
        this.security = security != 0;
        secret = null;
        sent = received = 0;
    }

    public synchronized boolean isSecurityEnabled() {
        return security;
    }

    public int getTargetId() {
        return TARGET_ID;
    }

    public synchronized byte[] encode(byte[] frame) {
        return run(frame, true);
    }

    public synchronized byte[] decode(byte[] frame) {
        return run(frame, false);
    }

    private byte[] run(byte[] frame, boolean out) {
        if (!security) return frame;
        if (secret == null) secret = JDLinkBle.getInstance().secret();
        if (secret == null) return frame;
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
            byte[] iv = ByteBuffer.allocate(16).put((byte) (out ? 1 : 2)).putLong(8, out ? sent++ : received++).array();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(frame);
        } catch (Exception e) {
            return null;
        }
    }
}
