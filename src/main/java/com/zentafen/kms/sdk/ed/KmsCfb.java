package com.zentafen.kms.sdk.ed;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * SM4-CFB under the CTR key; the output is as long as the input.
 */
public class KmsCfb {

    private static final String CFB = "SM4/CFB/NoPadding";

    private KmsCfb() {
    }

    /** A null IV means {@link KmsGm#IV}. */
    public static byte[] encrypt(byte[] plain, byte[] iv) {
        return KmsCtr.sm4(CFB, Cipher.ENCRYPT_MODE, iv, plain);
    }

    /** A null IV reads the IV from the last 16 bytes, as convertCtrCipher2Cfb appends it. */
    public static byte[] decrypt(byte[] cipher, byte[] iv) {
        if (iv == null) {
            int length = cipher.length - KmsGm.SM4_IV_LEN;
            return KmsCtr.sm4(CFB, Cipher.DECRYPT_MODE, Arrays.copyOfRange(cipher, length, cipher.length),
                    Arrays.copyOf(cipher, length));
        }
        return KmsCtr.sm4(CFB, Cipher.DECRYPT_MODE, iv, cipher);
    }

    /** The CFB ciphertext, under the same IV, of what ctrCipher encrypts, with that IV appended. */
    public static byte[] convertCtrCipher2Cfb(byte[] ctrCipher, byte[] iv) {
        byte[] useIv = iv == null ? KmsGm.IV : iv;
        byte[] cfb = encrypt(KmsCtr.decrypt(ctrCipher, useIv), useIv);
        byte[] result = Arrays.copyOf(cfb, cfb.length + useIv.length);
        System.arraycopy(useIv, 0, result, cfb.length, useIv.length);
        return result;
    }
}
