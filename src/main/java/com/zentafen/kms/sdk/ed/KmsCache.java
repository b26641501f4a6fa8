package com.zentafen.kms.sdk.ed;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

/**
 * The keys of the JVM: the data key that encrypts, the data keys met when decrypting, and the
 * local SM2 key pair that signs.
 */
enum KmsCache {
    CACHE;

    private volatile DataKey encrypt;
    private volatile SignatureVerificationKey sign;
    private final Map<String, DataKey> decrypt = new ConcurrentHashMap<>();

    /** The current data key, fetched from the KMS on first use. */
    DataKey getEncrypt() {
        if (encrypt == null) {
            synchronized (this) {
                if (encrypt == null) {
                    try {
                        DataKey dataKey = ClientBuilder.getInstance().generateDataKey();
                        decrypt.put(cacheKey(dataKey.getCipherKey(), dataKey.getCmkId()), dataKey);
                        encrypt = dataKey;
                    } catch (TException e) {
                        throw new IllegalStateException("cannot get a data key from the KMS", e);
                    }
                }
            }
        }
        return encrypt;
    }

    /** The data key for a cipher key, asked of the KMS the first time it is met. */
    DataKey getDecrypt(byte[] cipherKey, String cmkId) {
        return decrypt.computeIfAbsent(cacheKey(cipherKey, cmkId), key -> {
            try {
                return ClientBuilder.getInstance().decryptOldDataKey(cipherKey,
                        Base64.getEncoder().encodeToString(cipherKey), cmkId);
            } catch (TException e) {
                throw new IllegalStateException("cannot decrypt the data key on the KMS", e);
            }
        });
    }

    /** The local SM2 key pair, made anew once the old one is a day old. */
    synchronized SignatureVerificationKey getSign() {
        if (sign == null || sign.isInvalid()) {
            KeyPair keyPair = KmsGm.generateSm2KeyPair();
            sign = new SignatureVerificationKey(keyPair.getPublic(), keyPair.getPrivate());
        }
        return sign;
    }

    private static String cacheKey(byte[] cipherKey, String cmkId) {
        return cmkId + ":" + Base64.getEncoder().encodeToString(cipherKey);
    }
}
