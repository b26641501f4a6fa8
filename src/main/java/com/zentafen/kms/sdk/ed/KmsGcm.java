/*
 * Encrypts and decrypts byte arrays with SM4 in GCM mode under KMS data keys, either by calling
 * the KMS client or locally through the BouncyCastle provider. The KmsClientConfig local flag
 * picks the path on each call. Locally, encrypt takes a cached data key and a fresh random IV. It
 * returns the GCM output, then the wrapped data key, then a compressed block holding the cmk id
 * and IV. decrypt splits that layout from the end, looks the data key up again by its wrapped form
 * and cmk id, and decrypts with the recovered IV.
 */
package com.zentafen.kms.sdk.ed;

import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.ghca.kms.thrift.api.Mode;

public class KmsGcm {

    /**
     * Byte length of the wrapped data key that decrypt expects just before the trailer.
     */
    private static final int KEY_LEN = 32;
    /**
     * Byte length of the compressed cmk id and IV trailer that decrypt cuts from the end of its
     * input.
     */
    private static final int ID_LEN = 36;
    /**
     * All-zero 16-byte IV, used by the two-argument helpers and whenever a null IV is passed.
     */
    private static final byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static {
        // Registers BouncyCastle only when it is absent, so that the Cipher.getInstance calls
        // naming provider "BC" can find SM4/GCM.
        if (null == Security.getProvider("BC")) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static byte[] encrypt(byte[] plainBytes) throws KmsSdkException {
        DataKey dataKey = KmsCache.CACHE.getEncrypt();
        // The IV is drawn before the branch, but only the local path uses it.
        byte[] iv = KmsUtil.generateRandom(KmsGm.SM4_IV_LEN, RandomSource.LOCAL_RANDOM);

        try {
            // Non-local mode sends the plaintext in Base64, decodes the client's Base64 result and
            // returns early.
            if (!KmsClientConfig.getInstance().getLocal()) {
                KmsClient client = ClientBuilder.getInstance();
                String cipherText = client.symmetricEncryptByDataKey(KmsClientConfig.getInstance().getCrtKeyId(),
                    dataKey.getDataKeyId(), Base64.getEncoder().encodeToString(plainBytes), Mode.GCM, null);
                return Base64.getDecoder().decode(cipherText);
            }

            byte[] dataBytes = sm4Encrypt(dataKey.getPlainKey(), plainBytes, iv);
            byte[] cryptKeyBytes = dataKey.getCipherKey();
            byte[] cmkIdBytes = dataKey.getCmkId().getBytes();

            // The IV travels inside the trailer so that decrypt can recover it. This is what lets
            // each message use a fresh IV under a cached key.
            cmkIdBytes = CompressUtil.compressCmkIdAndIv(cmkIdBytes, iv);

            // layout: encrypted data | cipher key | compressed cmk id and iv
            byte[] cipherBytes = new byte[dataBytes.length + cryptKeyBytes.length + cmkIdBytes.length];
            System.arraycopy(dataBytes, 0, cipherBytes, 0, dataBytes.length);
            System.arraycopy(cryptKeyBytes, 0, cipherBytes, dataBytes.length, cryptKeyBytes.length);
            System.arraycopy(cmkIdBytes, 0, cipherBytes, dataBytes.length + cryptKeyBytes.length, cmkIdBytes.length);

            return cipherBytes;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encryptOld(byte[] plainBytes) {
        try {
            // this layout carries no IV, so GCM runs on the zero IV: each message takes a data key of its own
            DataKey dataKey = ClientBuilder.getInstance().generateDataKey();
            if (!KmsClientConfig.getInstance().getLocal()) {
                KmsClient client = ClientBuilder.getInstance();
                String cipherText = client.symmetricEncryptByDataKey(KmsClientConfig.getInstance().getCrtKeyId(),
                        dataKey.getDataKeyId(), Base64.getEncoder().encodeToString(plainBytes), Mode.GCM, null);
                return Base64.getDecoder().decode(cipherText);
            }

            byte[] dataBytes = sm4Encrypt(dataKey.getPlainKey(), plainBytes);
            byte[] cryptKeyBytes = dataKey.getCipherKey();
            // Unlike encrypt, the trailer here is the raw cmk id bytes, not the compressed
            // id-and-IV block.
            byte[] cmkIdBytes = dataKey.getCmkId().getBytes();
            byte[] cipherBytes = new byte[dataBytes.length + cryptKeyBytes.length + cmkIdBytes.length];
            System.arraycopy(dataBytes, 0, cipherBytes, 0, dataBytes.length);
            System.arraycopy(cryptKeyBytes, 0, cipherBytes, dataBytes.length, cryptKeyBytes.length);
            System.arraycopy(cmkIdBytes, 0, cipherBytes, dataBytes.length + cryptKeyBytes.length, cmkIdBytes.length);

            return cipherBytes;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] sm4Encrypt(byte[] dataKey, byte[] plainBytes) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
        Key key = new SecretKeySpec(dataKey, "SM4");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        return cipher.doFinal(plainBytes);
    }

    private static byte[] sm4Encrypt(byte[] dataKey, byte[] plainBytes, byte[] iv) throws Exception {
        // A null IV falls back to the shared zero IV.
        iv = Objects.isNull(iv) ? IV : iv;
        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
        Key key = new SecretKeySpec(dataKey, "SM4");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(plainBytes);
    }

    public static byte[] decrypt(byte[] cipherBytes) throws KmsSdkException {
        // The input is split from the end: the last 36 bytes are the trailer, the 32 before them
        // the wrapped key, and the rest the GCM data. For a 100-byte input, data is 0..31, key
        // 32..63 and trailer 64..99. Inputs shorter than 68 bytes give copyOfRange a negative end,
        // and it throws IllegalArgumentException.
        byte[] dataBytes = Arrays.copyOfRange(cipherBytes, 0,
                cipherBytes.length - KEY_LEN - ID_LEN);
        byte[] dataKeyBytes = Arrays.copyOfRange(cipherBytes, dataBytes.length,
                dataBytes.length + KEY_LEN);
        byte[] cmkIdBytes = Arrays.copyOfRange(cipherBytes, dataBytes.length + KEY_LEN, cipherBytes.length);

        CompressUtil.CmkIdAndIv cmkIdAndIv = CompressUtil.uncompressCmkIdAndIv(cmkIdBytes);

        // The lookup runs on both paths and outside the try, so its KmsSdkException is not
        // wrapped.
        DataKey dataKey = KmsCache.CACHE.getDecrypt(dataKeyBytes, new String(cmkIdAndIv.getCmkId()));

        try {
            if (!KmsClientConfig.getInstance().getLocal()) {
                KmsClient client = ClientBuilder.getInstance();

                // The client receives the whole input, trailer included, plus the data key's
                // wrapped form in Base64.
                String plainText = client.symmetricDecryptByDataKey(dataKey.getDataKeyId(), Base64.getEncoder().encodeToString(cipherBytes), Mode.GCM, Base64.getEncoder().encodeToString(dataKey.getCipherKey()));
                return Base64.getDecoder().decode(plainText);
            }

            // doFinal verifies the GCM tag. A wrong key or IV, or altered bytes, make it throw,
            // and the catch below wraps the exception.
            return sm4Decrypt(dataKey.getPlainKey(), dataBytes, cmkIdAndIv.getIv());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counterpart of the two-argument sm4Encrypt, decrypting under the zero IV.
     */
    private static byte[] sm4Decrypt(byte[] dataKey, byte[] cipherBytes) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
        Key key = new SecretKeySpec(dataKey, "SM4");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
        return cipher.doFinal(cipherBytes);
    }

    private static byte[] sm4Decrypt(byte[] dataKey, byte[] cipherBytes, byte[] iv) throws Exception {
        iv = Objects.isNull(iv) ? IV : iv;
        Cipher cipher = Cipher.getInstance("SM4/GCM/NoPadding", "BC");
        Key key = new SecretKeySpec(dataKey, "SM4");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(cipherBytes);
    }
}
