/*
 * Holds a public/private key pair together with the time it was created, so that holders can tell
 * when the pair is more than a day old.
 */
package com.zentafen.kms.sdk.ed;

import java.security.PrivateKey;
import java.security.PublicKey;

public class SignatureVerificationKey {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final long createTime;
    //毫秒
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    SignatureVerificationKey(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        createTime = System.currentTimeMillis();
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * True once more than 86,400,000 ms have passed since construction; exactly one day is still
     * valid.
     */
    boolean isInvalid() {
        return System.currentTimeMillis() - createTime > ONE_DAY;
    }
}
