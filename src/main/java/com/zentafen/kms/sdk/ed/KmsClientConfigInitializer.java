package com.zentafen.kms.sdk.ed;

/**
 * Hands TLS trust and key store bytes to the config in code; once initialized, the HTTPS
 * transport reads its stores from here instead of the configured paths.
 */
public class KmsClientConfigInitializer {

    private static volatile boolean initialized;

    private final byte[] trustStore;
    private final byte[] keyStore;

    private KmsClientConfigInitializer(byte[] trustStore, byte[] keyStore) {
        this.trustStore = trustStore;
        this.keyStore = keyStore;
    }

    public static void initialize(byte[] trustStore, byte[] keyStore) {
        KmsClientConfig.getInstance().setInitializer(new KmsClientConfigInitializer(trustStore, keyStore));
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public byte[] getTrustStore() {
        return trustStore;
    }

    public byte[] getKeyStore() {
        return keyStore;
    }
}
