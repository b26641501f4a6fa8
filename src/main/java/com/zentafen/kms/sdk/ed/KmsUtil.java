/*
 * Static helper that routes each call to one of three kinds of work. Symmetric modes, FPE and file
 * work go to KmsGm, KmsCtr, KmsCfb, KmsGcm, KmsFpe and KmsFile. SM3 hashing, SM2 public-key
 * encryption, EC key generation, PKCS#7 padding and local random bytes are done here with Bouncy
 * Castle. Key-based operations are sent to the server through the KmsClient returned by
 * ClientBuilder.getInstance(), with binary data passed as Base64 strings. Most methods catch any
 * exception and rethrow it as KmsSdkException, so callers handle one checked type whatever failed.
 * The static blocks run once per class load: they register the Bouncy Castle provider and build
 * the shared SM4 encryptor and decryptor.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.DeriveAlgorithm;
import com.ghca.kms.thrift.api.DigestAlgorithm;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.KeyUsage;
import com.zentafen.kms.sdk.ed.actor.AbstractDecryptor;
import com.zentafen.kms.sdk.ed.actor.AbstractEncryptor;
import com.zentafen.kms.sdk.ed.actor.Sm4Decryptor;
import com.zentafen.kms.sdk.ed.actor.Sm4Encryptor;
import com.zentafen.kms.sdk.ed.util.EccCipherUtils;
import com.zentafen.kms.sdk.ed.vo.EccCipher;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Random;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * kms对外工具类，直接使用，无需自己初始化对象
 */
public class KmsUtil {
    static {
        // Registered before any method runs so that the "BC" provider name used by
        // generateAsymmKeyPair resolves; without it that lookup throws NoSuchProviderException,
        // which surfaces as IllegalStateException. If a provider with that name is already
        // installed, the call has no effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Shared by every caller of symmEncrypt and symmDecrypt; key and IV are passed in on each call
     * rather than set on these objects.
     */
    private static final AbstractEncryptor DEFAULT_ENCRYPTOR;
    private static final AbstractDecryptor DEFAULT_DECRYPTOR;

    static {
        DEFAULT_ENCRYPTOR = new Sm4Encryptor();
        DEFAULT_DECRYPTOR = new Sm4Decryptor();
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private KmsUtil() {
    }

    /**
     * 按指定模式加密
     *
     * @param plainData 原文
     * @param mode      加密模式
     * @return 加密后密文数据
     */
    public static byte[] encrypt(byte[] plainData, Mode mode, byte[] iv) throws KmsSdkException {
        try {
            switch (mode) {
                // CBC and GCM ignore the iv argument. CTR and CFB pass it through, so for those
                // two modes the caller chooses the IV.
                case CBC:
                    return KmsGm.encryptBySm4(plainData);
                case CTR:
                    // CTR is refused unless the global allow flag or the current client
                    // configuration enables unsafe mode. decrypt has no matching check, so
                    // existing CTR ciphertext can still be read back.
                    if (KmsClientConfig.isAllowUnsafeMode() || KmsClientConfig.getInstance().isUnsafeMode()) {
                        return KmsCtr.encrypt(plainData, iv);
                    } else {
                        throw new KmsSdkException("CTR为非安全的模式,不允许使用加密");
                    }
                case CFB:
                    return KmsCfb.encrypt(plainData, iv);
                case GCM:
                    return KmsGcm.encrypt(plainData);
                // PHONE, PASSWORD and a null mode end up here. PHONE and PASSWORD are accepted
                // only by encryptWithFpe and decryptWithFpe.
                default:
                    throw new KmsSdkException("目前只支持CBC、CTR、CFB、GCM加密模式");
            }
        } catch (Exception e) {
            // The catch also receives the KmsSdkException thrown above for a refused CTR call or
            // an unsupported mode. That exception is rewrapped with the same message and becomes
            // the cause of the new one.
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 按指定模式加密
     *
     * @param plainData 原文
     * @param mode      加密模式
     * @return 加密后密文数据
     * @deprecated 使用明确的加密或者解密模式
     */
    @Deprecated
    public static byte[] encrypt(byte[] plainData, Mode mode) throws KmsSdkException {
        // Forwards a null IV to the three-argument form.
        return encrypt(plainData, mode, null);
    }

    /**
     * 将ctr模式密文转换成cfb与iv的拼接
     *
     * @param cipherData 原密文数据
     * @param iv         待拼接iv
     */
    public static byte[] convertCtrCipher2Cfb(byte[] cipherData, byte[] iv) {
        // Pure delegation: no KMS call and no unsafe-mode check happen here.
        return KmsCfb.convertCtrCipher2Cfb(cipherData, iv);
    }

    /**
     * 将 ctr 加密模式密文的随机数更换
     *
     * @param cipherData 原密文
     * @param iv         新随机数
     * @return 新密文
     * @throws KmsSdkException KmsSdkException
     */
    public static byte[] convertCtrCipher2CtrWithIv(byte[] cipherData, byte[] iv) throws KmsSdkException {
        // Changes the IV in two steps: decrypt with a null IV, then encrypt under the new one. The
        // second step goes through the CTR unsafe-mode check, so this method throws unless unsafe
        // mode is enabled.
        final byte[] plain = decrypt(cipherData, Mode.CTR, null);
        return encrypt(plain, Mode.CTR, iv);
    }

    /**
     * 按指定模式解密
     *
     * @param cipherData 密文
     * @param mode       加密模式
     * @return 解密后明文数据
     */
    public static byte[] decrypt(byte[] cipherData, Mode mode, byte[] iv) throws KmsSdkException {
        try {
            switch (mode) {
                case CBC:
                    return KmsGm.decryptBySm4(cipherData);
                case CTR:
                    return KmsCtr.decrypt(cipherData, iv);
                case CFB:
                    return KmsCfb.decrypt(cipherData, iv);
                case GCM:
                    return KmsGcm.decrypt(cipherData);
                default:
                    throw new KmsSdkException("目前只支持CBC、CTR这2种加密模式");
            }
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 按指定模式解密
     *
     * @param cipherData 密文
     * @param mode       加密模式
     * @return 解密后明文数据
     * @deprecated 使用明确的加密或者解密模式
     */
    @Deprecated
    public static byte[] decrypt(byte[] cipherData, Mode mode) throws KmsSdkException {
        return decrypt(cipherData, mode, null);
    }

    /**
     * 使用sm2签名
     *
     * @param digest 待签名的摘要
     * @return 签名后数据
     */
    public static byte[] sign(byte[] digest) throws KmsSdkException {
        try {
            // The digest is signed locally by KmsGm. sm2SignWithDigest, by contrast, asks the
            // server to sign with a key id.
            return KmsGm.signBySm2(digest);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 使用sm2验签
     *
     * @param digest 待验签的摘要
     * @param signed 签名后的数据
     * @return 验签结果
     */
    public static boolean verifySign(byte[] digest, byte[] signed) throws KmsSdkException {
        try {
            return KmsGm.verifySignBySm2(digest, signed);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 使用sm3进行hmac
     *
     * @param plainData 明文数据
     * @param algorithm 算法
     * @return hmac值
     */
    public static byte[] hMac(byte[] plainData, DigestAlgorithm algorithm) throws KmsSdkException {
        // Only SM3 passes this gate, and it is checked before any work is done; a null algorithm
        // also fails the test and is rejected.
        if (algorithm != DigestAlgorithm.SM3) {
            throw new KmsSdkException("目前只支持SM3算法。");
        }
        try {
            return KmsGm.hmacSM3Encrypt(plainData);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * hmac
     *
     * @param plainData 明文数据
     * @param hmacData  hmac数据
     * @param algorithm 算法
     * @return true相等，false不相等
     */
    public static boolean verifyHMac(byte[] plainData, byte[] hmacData, DigestAlgorithm algorithm) throws KmsSdkException {
        // Same SM3-only gate as hMac.
        if (algorithm != DigestAlgorithm.SM3) {
            throw new KmsSdkException("目前只支持SM3算法。");
        }
        try {
            return KmsGm.verifyHmacSm3(plainData, hmacData);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * hash
     *
     * @param data      明文数据
     * @param algorithm 算法
     * @return 摘要值
     */
    public static byte[] hash(byte[] data, DigestAlgorithm algorithm) throws KmsSdkException {
        // Same SM3-only gate; the digest itself is computed locally by sm3.
        if (algorithm != DigestAlgorithm.SM3) {
            throw new KmsSdkException("目前只支持SM3算法。");
        }
        try {
            return sm3(data);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * Computes a one-shot SM3 digest with Bouncy Castle; the result is always 32 bytes. A null
     * input throws NullPointerException at data.length, which hash wraps as KmsSdkException.
     */
    private static byte[] sm3(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] result = new byte[sm3.getDigestSize()];
        sm3.doFinal(result, 0);
        return result;
    }

    /**
     * 使用hmac-sm3
     *
     * @param plainData 明文数据
     * @return hmac signature
     */
    public static byte[] hmacSm3(byte[] plainData) throws KmsSdkException {
        // Same work as hMac, without the algorithm check.
        try {
            return KmsGm.hmacSM3Encrypt(plainData);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 使用hmac-sm3验签
     *
     * @param plainData 待签名明文数据
     * @param hmacData  hmac数据
     * @return true－相等，false－不相等
     */
    public static boolean verifyHmacSm3(byte[] plainData, byte[] hmacData) throws KmsSdkException {
        try {
            return KmsGm.verifyHmacSm3(plainData, hmacData);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 使用fpe加密
     *
     * @param plain 原文
     * @param mode  加密模式
     * @return 加密后密文
     */
    public static String encryptWithFpe(String plain, Mode mode) throws KmsSdkException {
        try {
            // The mode is compared with ==, so a null mode falls to the else branch. The
            // "unsupported" exception thrown there is itself caught below and rewrapped as a
            // cause.
            if (mode == Mode.PASSWORD) {
                return KmsFpe.encrypt(plain);
            } else if (mode == Mode.PHONE) {
                return KmsFpe.encryptPhone(plain);
            } else {
                throw new KmsSdkException("不支持的类型");
            }
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 使用fpe解密
     *
     * @param cipher 密文
     * @param mode   加密模式
     * @return 解密后明文
     */
    public static String decryptWithFpe(String cipher, Mode mode) throws KmsSdkException {
        try {
            if (mode == Mode.PASSWORD) {
                return KmsFpe.decrypt(cipher);
            } else if (mode == Mode.PHONE) {
                return KmsFpe.decryptPhone(cipher);
            } else {
                throw new KmsSdkException("不支持的类型");
            }
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 文件加密
     *
     * @param path          文件路径
     * @param encryptedName 加密后文件名
     */
    public static void encryptFile(String path, String encryptedName) throws KmsSdkException {
        try {
            KmsFile.encryptFile(path, encryptedName);
        } catch (Exception e) {
            // Any I/O or cipher failure from KmsFile becomes a KmsSdkException that keeps its
            // message.
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 文件解密
     *
     * @param path          文件路径
     * @param decryptedName 解密后文件名
     */
    public static void decryptFile(String path, String decryptedName) throws KmsSdkException {
        try {
            KmsFile.decryptFile(path, decryptedName);
        } catch (Exception e) {
            throw new KmsSdkException(e.getMessage(), e);
        }
    }

    /**
     * 创建sm2非对称密钥，用于签名验签
     *
     * @return 密钥id
     */
    public static String generateSm2ForSign() throws KmsSdkException {
        try {
            // Each remote method asks ClientBuilder for the client on every call instead of
            // holding one, so it always uses whatever instance ClientBuilder currently returns.
            final KmsClient client = ClientBuilder.getInstance();
            // Key usage is fixed to SIGN_VERIFY; the returned string is the id of the new key
            // pair.
            return client.generateSm2Keypair(KeyUsage.SIGN_VERIFY);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 获取sm2非对称密钥的公钥
     *
     * @param keyId 密钥id
     * @return 公钥
     */
    public static PublicKey getSm2PublicKey(String keyId) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Returns a java.security PublicKey, unlike getPublicKey below, which returns a string
            // for a given key version.
            return client.getSm2PublicKey(keyId);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }


    /**
     * 使用sm2非对称密钥签名，使用sm2算法
     *
     * @param keyId        签名使用的密钥id
     * @param keyVersionId 密钥版本id
     * @param data         明文数据
     * @return 签名
     */
    public static String sm2SignWithPlain(String keyId, String keyVersionId, byte[] data) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // The algorithm is fixed to SM2DSA, and keyVersionId picks which version of keyId is
            // used.
            return client.signWithPlain(keyId, keyVersionId, data, Algorithm.SM2DSA);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * sm2验签，使用sm2算法
     *
     * @param keyId        签名使用的密钥id
     * @param keyVersionId 密钥版本id
     * @param data         明文数据
     * @param sign         签名
     * @return 是否验签通过
     */
    public static boolean sm2VerifyWithPlain(String keyId, String keyVersionId, byte[] data, String sign) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return client.verifyWithPlain(keyId, keyVersionId, data, Algorithm.SM2DSA, sign);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }


    /**
     * 使用sm2非对称密钥签名，传入摘要
     *
     * @param keyId  签名使用的密钥id
     * @param digest 摘要
     * @return 签名
     */
    public static String sm2SignWithDigest(String keyId, byte[] digest) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // The digest type is fixed to SM3, so the digest passed in should be an SM3 value, for
            // example one from hash(data, DigestAlgorithm.SM3).
            return client.signWithDigest(keyId, digest, DigestType.SM3);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 创建用于验签的秘钥
     *
     * @return 密钥id
     */
    public static String createKeyForSignVerify() throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return client.createKeyForSignVerify();
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 获取公钥
     *
     * @param keyId 密钥id
     * @return 公钥
     */
    public static String getPublicKey(String keyId, String keyVersionId) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return client.getPublicKey(keyId, keyVersionId);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * sm2验签，传入签名摘要
     *
     * @param keyId  签名使用的密钥id
     * @param digest 摘要
     * @param sign   签名
     * @return 是否验签通过
     */
    public static boolean sm2VerifyWithDigest(String keyId, byte[] digest, String sign) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Verifies under the same fixed SM3 digest type that sm2SignWithDigest uses, so the
            // two methods pair up.
            return client.verifyWithDigest(keyId, digest, DigestType.SM3, sign);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 销毁密钥
     *
     * @param keyId 密钥id
     */
    public static void destroyKey(String keyId) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Nothing is returned; success is shown only by the absence of an exception.
            client.destroyKey(keyId);
        } catch (Exception e) {
            throw new KmsSdkException(e);
        }
    }

    /**
     * 产生对称加密密钥
     *
     * @param length 密钥长度
     * @return 加密的数据密钥
     */
    public static DataKey generateSymmKey(int length) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Delegates to client.generateDataKey and returns its DataKey whole. generateDataKey
            // below calls client.generateRandom instead.
            return client.generateDataKey(length);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 从KMS产生随机数据密钥
     *
     * @param length 密钥长度
     * @return 数据密钥
     */
    public static DataKey generateDataKey(int length) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // The same client call that the KMS random source uses, but here the whole DataKey is
            // returned rather than just its plain bytes.
            return client.generateRandom(length);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 从指定随机源产生随机数
     *
     * @param length       随机数长度
     * @param randomSource 随机源
     * @return 随机数
     */
    public static byte[] generateRandom(int length, RandomSource randomSource) throws KmsSdkException {
        // A null randomSource makes this switch throw NullPointerException, which is not wrapped
        // as KmsSdkException.
        switch (randomSource) {
            case KMS:
                try {
                    final KmsClient client = ClientBuilder.getInstance();
                    final DataKey dataKey = client.generateRandom(length);
                    // Only the plain bytes of the returned DataKey are kept.
                    return dataKey.getPlainKey();
                } catch (Exception e) {
                    throw new KmsSdkException("Communicate with kms server error:", e);
                }
            case LOCAL_RANDOM:
                // A negative length throws NegativeArraySizeException; a length of zero gives an
                // empty array.
                byte[] bytes = new byte[length];
                Random random = new SecureRandom();
                random.nextBytes(bytes);
                return bytes;
            case LOCAL_SECURE_RANDOM:
                // Same steps as LOCAL_RANDOM: a new SecureRandom fills a new array of the
                // requested length.
                byte[] secureBytes = new byte[length];
                Random secureRandom = new SecureRandom();
                secureRandom.nextBytes(secureBytes);
                return secureBytes;
            default:
                throw new KmsSdkException("不支持的随机源：" + randomSource.name());

        }


    }

    public static byte[] generateRandom(int length) throws KmsSdkException {
        // Defaults to the KMS source, so this overload needs a reachable server.
        return generateRandom(length, RandomSource.KMS);
    }

    /**
     * getDataKey
     *
     * @param dataKeyId id
     * @return DataKey
     */
    public static DataKey getDataKey(String dataKeyId) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return client.getDataKey(dataKeyId);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 使用国密算法加密
     *
     * @param key   对称加密密钥
     * @param iv    向量
     * @param plain 明文
     * @return 加密数据
     * @throws KmsSdkException KmsSdkException
     */
    public static byte[] symmEncrypt(byte[] key, byte[] iv, byte[] plain) throws KmsSdkException {
        try {
            // Only key and IV problems are turned into the unchecked IllegalArgumentException; a
            // KmsSdkException from the encryptor passes through unchanged.
            return DEFAULT_ENCRYPTOR.encrypt(key, iv, plain);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 使用国密算法解密
     *
     * @param key    对称加密密钥
     * @param iv     向量
     * @param cipher 密文
     * @return 解密数据
     * @throws KmsSdkException KmsSdkException
     */
    public static byte[] symmDecrypt(byte[] key, byte[] iv, byte[] cipher) throws KmsSdkException {
        try {
            // Same exception mapping as symmEncrypt.
            return DEFAULT_DECRYPTOR.decrypt(key, iv, cipher);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 使用KMS中指定的密钥进行加密，明文先做pkcs7填充
     *
     * @param keyId 密钥的id
     * @param plain 明文
     * @return 密文
     */
    public static byte[] encrypt(String keyId, byte[] plain) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Pads with PKCS#7, Base64-encodes the result for the client, then decodes the Base64
            // reply. Example: 5 plain bytes are padded to 16 before they are sent.
            return Base64.getDecoder().decode(client.encrypt(keyId,
                    Base64.getEncoder().encodeToString(pkcs7Padding(plain))
            ));
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 使用KMS中指定的密钥进行解密
     *
     * @param keyId  密钥的id
     * @param cipher 密文
     * @return 明文
     */
    public static byte[] decrypt(String keyId, byte[] cipher) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // The cipher is sent as Base64 and the client returns raw bytes, so there is no
            // decoding step; this method does no PKCS#7 unpadding.
            return client.decrypt(keyId,
                    Base64.getEncoder().encodeToString(cipher),
                    true
            );
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }


    /**
     * 使用KMS进行加密，明文先做pkcs7填充
     *
     * @param plain 明文
     * @return 密文
     */
    public static byte[] encrypt(byte[] plain) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Same pad, encode and decode steps as the keyId form, but no key id is named.
            return Base64.getDecoder().decode(client.encrypt(Base64.getEncoder().encodeToString(pkcs7Padding(plain))));
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 使用KMS进行解密
     *
     * @param cipher 密文
     * @return 明文
     */
    public static byte[] decrypt(byte[] cipher) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // decryptNoSK is the same call except that it passes false instead of true.
            return client.decrypt(Base64.getEncoder().encodeToString(cipher), true);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 使用KMS进行解密
     *
     * @param cipher 密文
     * @return 明文
     */
    public static byte[] decryptNoSK(byte[] cipher) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return client.decrypt(Base64.getEncoder().encodeToString(cipher), false);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 产生公私钥对
     *
     * @param keyLen 密钥长度
     * @return 私钥公钥对
     */
    public static KeyPair generateAsymmKeyPair(int keyLen) {
        KeyPairGenerator kpg;
        try {
            // Looks up "EC" from the "BC" provider registered by the static block.
            kpg = KeyPairGenerator.getInstance("EC", "BC");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException(e);
        }
        // keyLen is the EC field size in bits, e.g. 256. An unsupported size throws the unchecked
        // InvalidParameterException, which is not wrapped.
        kpg.initialize(keyLen);
        return kpg.generateKeyPair();
    }

    /**
     * 非对称加密
     *
     * @param keyId 非对称秘钥id
     * @param plain 待加密数据
     * @return 加密结果
     * @throws KmsSdkException KmsSdkException
     */
    public static byte[] asymmEncrypt(String keyId, byte[] plain) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Base64 in both directions; the overload below differs only in also naming a key
            // version.
            return Base64.getDecoder().decode(client.asymmetricEncrypt(keyId, Base64.getEncoder().encodeToString(plain)));
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    public static byte[] asymmEncrypt(String keyId, String versionId, byte[] plain) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return Base64.getDecoder().decode(client.asymmetricEncrypt(keyId, versionId, Base64.getEncoder().encodeToString(plain)));
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    public static byte[] asymmDecrypt(String keyId, byte[] cipher) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Passes true as the third argument, while the versioned overload below passes no
            // flag; the Base64 reply is decoded here.
            return Base64.getDecoder().decode(client.asymmetricDecrypt(keyId, Base64.getEncoder().encodeToString(cipher), true));
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    public static byte[] asymmDecrypt(String keyId, String versionId, byte[] cipher) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            return Base64.getDecoder().decode(client.asymmetricDecrypt(keyId, versionId, Base64.getEncoder().encodeToString(cipher)));
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * 使用公钥加密
     *
     * @param publicKey 公钥
     * @param plain     明文
     * @return 密文
     */
    public static byte[] asymmEncrypt(PublicKey publicKey, byte[] plain) {
        try {
            // A key that is not Bouncy Castle's EC implementation fails this cast with a
            // ClassCastException, which is not caught.
            BCECPublicKey _publicKey = (BCECPublicKey) publicKey;
            // Round-trips through the encoded key to get the lightweight parameter object that
            // SM2Engine needs.
            AsymmetricKeyParameter ecPublicKeyParameters = PublicKeyFactory.createKey(_publicKey.getEncoded());
            // C1C3C2 fixes the ciphertext layout. asymmDecrypt uses the same mode, so output from
            // this method decrypts there.
            SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // A new SecureRandom supplies the ephemeral value, so encrypting the same plain twice
            // gives different ciphertexts.
            sm2Engine.init(true, new ParametersWithRandom(ecPublicKeyParameters, new SecureRandom()));
            // On a 256-bit curve the output is 97 bytes longer than the input (65-byte point C1
            // plus 32-byte SM3 value C3); e.g. 10 bytes in gives 107 bytes out.
            return sm2Engine.processBlock(plain, 0, plain.length);
        } catch (InvalidCipherTextException | IOException e) {
            throw new RuntimeException(e);
        }

    }

    public static byte[] asymmDecrypt(PrivateKey privateKey, byte[] cipher) {
        try {
            BCECPrivateKey _privateKey = (BCECPrivateKey) privateKey;
            AsymmetricKeyParameter ecPrivateKeyParameters = PrivateKeyFactory.createKey(_privateKey.getEncoded());
            SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // Decryption needs no random source, so the private key parameters are passed on their
            // own.
            sm2Engine.init(false, ecPrivateKeyParameters);
            // A wrong key or an altered ciphertext fails the C3 check with
            // InvalidCipherTextException, which is rethrown as an unchecked RuntimeException.
            return sm2Engine.processBlock(cipher, 0, cipher.length);
        } catch (InvalidCipherTextException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static EccCipher exportSymmetricKey(String keyId) throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            byte[] symmetricKey = client.exportSymmetricKey(keyId);
            // The raw bytes from the server are parsed into an EccCipher; a parse failure is
            // reported with the same server-communication message.
            return EccCipherUtils.convertIntoEccCipher(symmetricKey);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    public static void ping() throws KmsSdkException {
        try {
            final KmsClient client = ClientBuilder.getInstance();
            // Returns quietly on success; any failure to reach the server surfaces as
            // KmsSdkException.
            client.ping();
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    /**
     * pkcs7待填补明文
     * PKCS#7填充字符串由一个字节序列组成，每个字节填充该字节序列的长度
     */
    public static byte[] pkcs7Padding(byte[] input) {
        // Null is returned as null instead of throwing.
        if (input == null) {
            return null;
        }

        // Always adds between 1 and 16 bytes. For 20 bytes: 20 % 16 = 4, so p = 12, giving 32
        // bytes that end in twelve bytes of value 12. For 32 bytes: p = 16, a whole extra block of
        // value 16. Empty input gives 16 bytes of value 16.
        int p = 16 - input.length % 16;
        byte[] ret = new byte[input.length + p];
        System.arraycopy(input, 0, ret, 0, input.length);
        for (int i = 0; i < p; i++) {
            ret[input.length + i] = (byte) p;
        }
        return ret;
    }

    public static byte[] hmacOnKms(String keyId, byte[] plain, DigestAlgorithm digestAlgorithm) throws KmsSdkException {
        try {
            KmsClient client = ClientBuilder.getInstance();
            // Unlike hMac, the key is held on the server and any digestAlgorithm is sent without a
            // local check.
            return client.hmac(keyId, plain, digestAlgorithm);
        } catch (Exception e) {
            throw new KmsSdkException("hmac:", e);
        }
    }

    public static boolean hmacVerifyOnKms(String keyId, byte[] plain, byte[] hmac, DigestAlgorithm digestAlgorithm) throws KmsSdkException {
        try {
            KmsClient client = ClientBuilder.getInstance();
            return client.hmacVerify(keyId, plain, hmac, digestAlgorithm);
        } catch (Exception e) {
            throw new KmsSdkException("hmacVerify:", e);
        }
    }

    /**
     * describeKey
     */
    public static String describeKey(String keyId) throws KmsSdkException {
        try {
            KmsClient client = ClientBuilder.getInstance();
            return client.describeKey(keyId);
        } catch (Exception e) {
            throw new KmsSdkException("Communicate with kms server error:", e);
        }
    }

    public static byte[] deriveKey(String keyId, DeriveAlgorithm algorithm, int byteLength, byte[] salt) throws KmsSdkException {
        try {
            KmsClient client = ClientBuilder.getInstance();
            // A null algorithm defaults to SHA256; keyId, byteLength and salt are sent to the
            // server unchanged.
            if (algorithm == null) {
                algorithm = DeriveAlgorithm.SHA256;
            }
            return client.deriveKey(keyId, algorithm, byteLength, salt);
        } catch (Exception e) {
            throw new KmsSdkException("deriveKey fail:", e);
        }
    }

}
