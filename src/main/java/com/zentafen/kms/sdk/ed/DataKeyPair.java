package com.zentafen.kms.sdk.ed;

/**
 * A key pair made by the KMS: the public key and the plain private key, as the server sends them.
 */
public class DataKeyPair {
    private final String publicKey;
    private final String privateKey;

    public DataKeyPair(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
