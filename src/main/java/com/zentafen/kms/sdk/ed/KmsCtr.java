package com.zentafen.kms.sdk.ed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.thrift.TException;

/**
 * SM4-CTR under the key that the KMS derives for this access key; the output is as long as the
 * input. A null IV means {@link KmsGm#IV}.
 */
public class KmsCtr {

    private static volatile byte[] key;

    private KmsCtr() {
    }

    /** The CTR key, fetched once from the KMS; KmsCfb uses it too. */
    static byte[] key() {
        if (key == null) {
            synchronized (KmsCtr.class) {
                if (key == null) {
                    try {
                        key = ClientBuilder.getInstance().generateCrtKey().getPlainKey();
                    } catch (TException e) {
                        throw new IllegalStateException("cannot get the CTR key from the KMS", e);
                    }
                }
            }
        }
        return key;
    }

    static byte[] sm4(String transformation, int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation, "BC");
            cipher.init(mode, new SecretKeySpec(key(), "SM4"),
                    new IvParameterSpec(iv == null ? KmsGm.IV : iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(byte[] plain, byte[] iv) {
        return sm4("SM4/CTR/NoPadding", Cipher.ENCRYPT_MODE, iv, plain);
    }

    public static byte[] decrypt(byte[] cipher, byte[] iv) {
        return sm4("SM4/CTR/NoPadding", Cipher.DECRYPT_MODE, iv, cipher);
    }

    public static byte[] encrypt(byte[] plain) {
        return encrypt(plain, null);
    }
}
