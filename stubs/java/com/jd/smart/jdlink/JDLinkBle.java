/*
 * Stand-in for the config SDK's key-agreement core (a native library that is not available here).
 * It hands on to the JDK's X25519 key agreement: getPublicKey starts a new exchange with a new key
 * pair; sharedSecret takes the device's public key (X.509 encoded) and keeps the secret.
 */
package com.jd.smart.jdlink;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public class JDLinkBle {

    private static final JDLinkBle INSTANCE = new JDLinkBle();

    private KeyPair keyPair;
    private byte[] secret;

    public static JDLinkBle getInstance() {
        return INSTANCE;
    }

    public synchronized byte[] getPublicKey() {
        try {
            keyPair = KeyPairGenerator.getInstance("X25519", provider()).generateKeyPair();
            secret = null;
            return keyPair.getPublic().getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized byte[] sharedSecret(byte[] devicePublicKey) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("X25519", provider());
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("X25519", provider()).generatePublic(new X509EncodedKeySpec(devicePublicKey)), true);
            secret = agreement.generateSecret();
        } catch (Exception e) {
            secret = null;
        }
        return secret;
    }

    /** One provider for the key pair, the key factory and the agreement, so that their keys fit. */
    static Provider provider() throws Exception {
        Provider jdk = Security.getProvider("SunEC");
        return jdk != null ? jdk : KeyAgreement.getInstance("X25519").getProvider();
    }

    /** The secret of the last exchange, or null before it ends. */
    public synchronized byte[] secret() {
        return secret;
    }
}
