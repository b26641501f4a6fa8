/*
 * Protects byte arrays with SM4 encryption, HMAC-SM3 and SM2 signatures, using keys taken from
 * KmsCache.CACHE. Encryption and HMAC results carry the output, then the encrypted data key, then
 * a cmk id block, so the matching decrypt or verify call can cut fixed-length fields off the end
 * and ask the cache for the plain data key. Signing appends the encoded SM2 public key after the
 * signature. When the client configuration is not local, encryptBySm4Old and decryptBySm4 pass the
 * work to a remote KmsClient instead. The SM4, SM2 sign/verify and key-generation helpers request
 * the Bouncy Castle provider registered when the class loads.
 */
package com.zentafen.kms.sdk.ed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KmsGm {
	static {
		// Every getInstance(..., PROVIDER_NAME) call below depends on this registration; without
		// it those calls throw NoSuchProviderException, which the helpers rethrow as
		// RuntimeException.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Fixed IV for the helpers that take no IV argument: sm4Encrypt, sm4Decrypt, sm4GCMDecrypt and
	 * the Pkcs7PaddingIv pair.
	 */
	static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3, 2 };
	/**
	 * All-zero 16-byte IV for the two-argument PKCS7 helpers, so output of encryptBySm4Old's local
	 * path must be decrypted with this same IV.
	 */
	static final byte[] IV_NONE = new byte[16];

	/**
	 * Length of the encrypted data key that decryptBySm4 and verifyHmacSm3 expect just before the
	 * trailing id block.
	 */
	static final int KEY_LEN = 32;
	/**
	 * Length of the trailing block cut off the end; in decryptBySm4 it holds the compressed cmk id
	 * and IV, and in verifyHmacSm3 the raw cmk id.
	 */
	static final int ID_LEN = 36;
	static final int SM4_IV_LEN = 16;
	/**
	 * Byte length of the encoded public key that signBySm2 appends and verifySignBySm2 cuts off
	 * the end.
	 */
	static final int SIGN_PUBLIC_KEY_LEN = 91;

	static final String ADD = "AQIDBAUG";

	/**
	 * Encrypts locally and returns cipher, then encrypted data key, then compressed cmk id and IV,
	 * which is the layout decryptBySm4 splits. With 20 plaintext bytes PKCS7 gives 32 cipher
	 * bytes, so with a 32-byte key and a 36-byte block, as decryptBySm4 expects, the result is 100
	 * bytes.
	 */
	static byte[] encryptBySm4(byte[] plain) throws KmsSdkException {

		DataKey dataKey = KmsCache.CACHE.getEncrypt();
		// A fresh IV per call makes equal plaintexts encrypt differently; the IV travels in the
		// trailer, not in front of the cipher.
		byte[] iv = KmsUtil.generateRandom(SM4_IV_LEN, RandomSource.LOCAL_RANDOM);

        byte[] cipher = KmsGm.sm4EncryptPkcs7Padding(dataKey.getPlainKey(), plain, iv);

		byte[] encryptedDataKey = dataKey.getCipherKey();

		byte[] cmkId = dataKey.getCmkId().getBytes();
		// The IV is packed into the id block so decryptBySm4 can recover both from the last ID_LEN
		// bytes.
		cmkId = CompressUtil.compressCmkIdAndIv(cmkId, iv);

		byte[] temp = new byte[cipher.length + encryptedDataKey.length + cmkId.length];
		System.arraycopy(cipher, 0, temp, 0, cipher.length);
		System.arraycopy(encryptedDataKey, 0, temp, cipher.length, encryptedDataKey.length);
		System.arraycopy(cmkId, 0, temp, cipher.length + encryptedDataKey.length, cmkId.length);

		return temp;
	}

    /**
     * Encrypts with the current data key, either remotely when getLocal() is false, returning the
     * service's Base64-decoded result, or locally with the zero IV; the local output is cipher,
     * encrypted data key, then raw cmk id bytes, with no IV stored.
     */
    public static byte[] encryptBySm4Old(byte[] plain) throws KmsSdkException {

        DataKey dataKey = KmsCache.CACHE.getEncrypt();
        KmsClientConfig kmsClientConfig = KmsClientConfig.getInstance();
        if (!kmsClientConfig.getLocal()) {
            try {
                KmsClient kmsClient = ClientBuilder.getInstance();
                String resultStr = kmsClient.symmetricEncryptByDataKey(kmsClientConfig.getCrtKeyId(),
                        dataKey.getDataKeyId(), Base64.getEncoder().encodeToString(plain),
                        com.ghca.kms.thrift.api.Mode.CBC, null);
                return Base64.getDecoder().decode(resultStr);
            } catch (Exception e) {
                // Remote failures are rethrown unchecked, so callers see RuntimeException rather
                // than KmsSdkException.
                throw new RuntimeException(e);
            }
        }

        byte[] cipher = KmsGm.sm4EncryptPkcs7Padding(dataKey.getPlainKey(), plain);

        byte[] encryptedDataKey = dataKey.getCipherKey();

        byte[] cmkId = dataKey.getCmkId().getBytes();

        byte[] temp = new byte[cipher.length + encryptedDataKey.length + cmkId.length];
        System.arraycopy(cipher, 0, temp, 0, cipher.length);
        System.arraycopy(encryptedDataKey, 0, temp, cipher.length, encryptedDataKey.length);
        System.arraycopy(cmkId, 0, temp, cipher.length + encryptedDataKey.length, cmkId.length);

        return temp;
    }

	/**
	 * Splits from the end: the last ID_LEN bytes are the compressed cmk id and IV, the KEY_LEN
	 * bytes before them the encrypted data key, and the rest the ciphertext. A 100-byte input
	 * gives cipher 0..31, key 32..63 and block 64..99; input shorter than 68 bytes makes
	 * copyOfRange throw.
	 */
	static byte[] decryptBySm4(byte[] cipherData) throws KmsSdkException {
		byte[] cipher = Arrays.copyOfRange(cipherData, 0, cipherData.length - KEY_LEN - ID_LEN);
		byte[] encryptedDataKey = Arrays.copyOfRange(cipherData, cipher.length, cipher.length + KEY_LEN);

		byte[] cmkIdIv = Arrays.copyOfRange(cipherData, cipher.length + KEY_LEN, cipherData.length);
		CompressUtil.CmkIdAndIv cmkIdAndIv = CompressUtil.uncompressCmkIdAndIv(cmkIdIv);

		// The data key is needed in both branches, because the remote call also uses its id and
		// cipher key.
		DataKey dataKey = KmsCache.CACHE.getDecrypt(encryptedDataKey, new String(cmkIdAndIv.getCmkId()));

        KmsClientConfig kmsClientConfig = KmsClientConfig.getInstance();
        if (!kmsClientConfig.getLocal()) {
            try {
                KmsClient kmsClient = ClientBuilder.getInstance();
                // The remote service receives the whole cipherData, trailer included, not the
                // split ciphertext.
                String resultStr = kmsClient.symmetricDecryptByDataKey(dataKey.getDataKeyId(),
                        Base64.getEncoder().encodeToString(cipherData),
                        com.ghca.kms.thrift.api.Mode.CBC, Base64.getEncoder().encodeToString(dataKey.getCipherKey()));
                return Base64.getDecoder().decode(resultStr);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Uses the IV recovered from the trailer; a wrong key or corrupted data can fail the PKCS7
        // padding check, which surfaces as RuntimeException.
        return KmsGm.sm4DecryptPkcs7Padding(dataKey.getPlainKey(), cipher, cmkIdAndIv.getIv());
	}

	/**
	 * Generates a fresh SM2 key pair on the sm2p256v1 curve through Bouncy Castle's EC generator;
	 * setup failures become RuntimeException.
	 */
	static KeyPair generateSm2KeyPair() {
		try {
			ECGenParameterSpec sm2Spec = new ECGenParameterSpec("sm2p256v1");

			// 获取一个椭圆曲线类型的密钥对生成器
			final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);

			kpg.initialize(sm2Spec, new SecureRandom());

			return kpg.generateKeyPair();
		} catch (final NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| NoSuchProviderException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns signature followed by the cached key's X.509-encoded public key; because the SM2
	 * signature length can vary, verifySignBySm2 finds the split by counting SIGN_PUBLIC_KEY_LEN
	 * bytes from the end.
	 */
	static byte[] signBySm2(byte[] digest) {
		SignatureVerificationKey key = KmsCache.CACHE.getSign();
		byte[] signedTemp = KmsGm.sign(key.getPrivateKey(), digest);
		byte[] publicKey = key.getPublicKey().getEncoded();
		byte[] temp = new byte[signedTemp.length + publicKey.length];
		System.arraycopy(signedTemp, 0, temp, 0, signedTemp.length);
		System.arraycopy(publicKey, 0, temp, signedTemp.length, publicKey.length);
		return temp;
	}

	/**
	 * Returns false for any failure, including a blob too short to split or an unparsable key,
	 * because the catch below swallows every exception.
	 */
	static boolean verifySignBySm2(byte[] digest, byte[] signedTemp) {
		boolean signedSuccess = false;
		try {
			byte[] signed = Arrays.copyOfRange(signedTemp, 0, signedTemp.length - SIGN_PUBLIC_KEY_LEN);
			byte[] publicKeyByte = Arrays.copyOfRange(signedTemp, signed.length, signedTemp.length);
			PublicKey publicKey = KmsGm.getPublicKey(publicKeyByte);
			// only the key pair this SDK signs with is trusted, not whatever key the blob carries
			signedSuccess = Arrays.equals(publicKeyByte, KmsCache.CACHE.getSign().getPublicKey().getEncoded())
					&& KmsGm.verifySign(publicKey, digest, signed);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return signedSuccess;
	}

	/**
	 * Computes HMAC-SM3 with the current data key and returns the 32-byte MAC, encrypted data key
	 * and raw cmk id bytes, the layout verifyHmacSm3 splits.
	 */
	static byte[] hmacSM3Encrypt(byte[] plain) {
		try {
			DataKey dataKey = KmsCache.CACHE.getEncrypt();

			byte[] hmacData = KmsGm.doHmacSm3(dataKey.getPlainKey(), plain);

			byte[] encryptedDataKey = dataKey.getCipherKey();

			byte[] cmkId = dataKey.getCmkId().getBytes();
			byte[] temp = new byte[hmacData.length + encryptedDataKey.length + cmkId.length];
			System.arraycopy(hmacData, 0, temp, 0, hmacData.length);
			System.arraycopy(encryptedDataKey, 0, temp, hmacData.length, encryptedDataKey.length);
			System.arraycopy(cmkId, 0, temp, hmacData.length + encryptedDataKey.length, cmkId.length);

			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recomputes the MAC with the data key named in the trailer; a mismatch returns false, but
	 * failure to split or look up the key throws RuntimeException.
	 */
	static boolean verifyHmacSm3(byte[] plain, byte[] hmacData) {
		try {

			byte[] res = Arrays.copyOfRange(hmacData, 0, hmacData.length - KEY_LEN - ID_LEN);
			byte[] encryptedDataKey = Arrays.copyOfRange(hmacData, res.length, res.length + KEY_LEN);
			byte[] cmkId = Arrays.copyOfRange(hmacData, res.length + KEY_LEN, hmacData.length);

			DataKey dataKey = KmsCache.CACHE.getDecrypt(encryptedDataKey, new String(cmkId));

			byte[] newHmacData = KmsGm.doHmacSm3(dataKey.getPlainKey(), plain);
			return Arrays.equals(res, newHmacData);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs HMac over SM3 in one pass; getMacSize() gives the SM3 digest length, 32 bytes.
	 */
	private static byte[] doHmacSm3(byte[] plainKey, byte[] plain) {
		KeyParameter keyParameter = new KeyParameter(plainKey);
		SM3Digest sm3 = new SM3Digest();
		HMac mac = new HMac(sm3);
		mac.init(keyParameter);
		mac.update(plain, 0, plain.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	/**
	 * Reads two hex digits per byte, high nibble first: "0aFF" gives {0x0A, (byte) 0xFF}. An
	 * odd-length string makes charAt(i + 1) throw on the last pair.
	 */
	static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Writes two uppercase hex digits per byte: 0xFF & b turns byte -1 into 255, printed "FF", and
	 * byte 5 prints "5", so a leading 0 makes it "05".
	 */
	static String bytesToHexString(byte[] bArr) {
		StringBuilder sb = new StringBuilder(bArr.length);
		String sTmp;

		for (int i = 0; i < bArr.length; i++) {
			sTmp = Integer.toHexString(0xFF & bArr[i]);
			if (sTmp.length() < 2) {
				sb.append(0);
			}
			sb.append(sTmp.toUpperCase());
		}

		return sb.toString();
	}

	/**
	 * 国密sm4加密
	 *
	 * @param keyBytes
	 *            密钥
	 * @param plain
	 *            明文
	 * @return
	 */
	static byte[] sm4Encrypt(byte[] keyBytes, byte[] plain) {
		try {

			Key key = new SecretKeySpec(keyBytes, "SM4");

			// With NoPadding the plaintext must be whole 16-byte blocks, otherwise doFinal fails
			// and the error comes out as RuntimeException.
			Cipher out = Cipher.getInstance("SM4/CBC/NoPadding",
					BouncyCastleProvider.PROVIDER_NAME);

			out.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
			return out.doFinal(plain);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the fixed IV instead of the zero IV; sm4DecryptPkcs7PaddingIv reverses it.
	 */
	public static byte[] sm4EncryptPkcs7PaddingIv(byte[] keyBytes, byte[] plain) {
		return sm4EncryptPadding(keyBytes, plain, IV);
	}

	/**
	 * Shared CBC/PKCS7 encryptor: output rounds up to the next 16-byte multiple, and aligned input
	 * gains a full block, so 20 bytes give 32 and 32 give 48. An SM4 key is 16 bytes; other
	 * lengths fail at init.
	 */
	private static byte[] sm4EncryptPadding(byte[] keyBytes, byte[] plain, byte[] iv) {
		try {
			Key key = new SecretKeySpec(keyBytes, "SM4");
			Cipher out = Cipher.getInstance("SM4/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);

			out.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

			return out.doFinal(plain);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Zero-IV variant; sm4DecryptPkcs7Padding(keyBytes, cipher) reverses it.
	 */
	static byte[] sm4EncryptPkcs7Padding(byte[] keyBytes, byte[] plain) {
		return sm4EncryptPadding(keyBytes, plain, IV_NONE);
	}

	static byte[] sm4EncryptPkcs7Padding(byte[] keyBytes, byte[] plain, byte[] iv) {
		return sm4EncryptPadding(keyBytes, plain, iv);
	}

	/**
	 * 国密sm4解密
	 *
	 * @param keyBytes
	 *            密钥
	 * @param cipher
	 *            密文
	 * @return
	 */
	public static byte[] sm4Decrypt(byte[] keyBytes, byte[] cipher) {
		try {

			Key key = new SecretKeySpec(keyBytes, "SM4");

			// Input must be whole 16-byte blocks, and no padding is removed from the output.
			Cipher in = Cipher.getInstance("SM4/CBC/NoPadding", BouncyCastleProvider.PROVIDER_NAME);

			in.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));

			return in.doFinal(cipher);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * GCM decryption with the fixed IV; the input must end with the authentication tag, and a tag
	 * mismatch throws, rethrown as RuntimeException.
	 */
	public static byte[] sm4GCMDecrypt(byte[] keyBytes, byte[] cipher) {

		try {
			Key key = new SecretKeySpec(keyBytes, "SM4");

			// 'GCM'模式用法'SM4/GCM/NoPadding'
			Cipher in = Cipher.getInstance("SM4/GCM/NoPadding", BouncyCastleProvider.PROVIDER_NAME);

			in.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));

			return in.doFinal(cipher);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] sm4DecryptPkcs7PaddingIv(byte[] keyBytes, byte[] cipher) {
		return sm4DecryptPadding(keyBytes, cipher, IV);
	}

	/**
	 * Reverses sm4EncryptPadding; key and IV must match those used to encrypt, and a failed
	 * padding check is rethrown as RuntimeException.
	 */
	public static byte[] sm4DecryptPadding(byte[] keyBytes, byte[] cipher, byte[] iv) {
		try {
			Key key = new SecretKeySpec(keyBytes, "SM4");

			Cipher in = Cipher.getInstance("SM4/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);

			in.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

			return in.doFinal(cipher);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] sm4DecryptPkcs7Padding(byte[] keyBytes, byte[] cipher) {
		return sm4DecryptPadding(keyBytes, cipher, IV_NONE);
	}

	static byte[] sm4DecryptPkcs7Padding(byte[] keyBytes, byte[] cipher, byte[] iv) {
		return sm4DecryptPadding(keyBytes, cipher, iv);
	}

	/**
	 * 国密SM2数字签名
	 *
	 * @param privateKey
	 * @param plainText
	 * @return 签名值
	 */
	static byte[] sign(PrivateKey privateKey, byte[] plainText){
		try {
			// SM3withSM2 hashes its input with SM3 itself, so a value passed as a digest is hashed
			// again.
			final Signature signature = Signature.getInstance("SM3withSM2",
					BouncyCastleProvider.PROVIDER_NAME);
			signature.initSign(privateKey);
			signature.update(plainText);
			return signature.sign();
		} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException
				| NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 国密SM2验签
	 *
	 * @param publicKey
	 *            验签用到的公钥
	 * @param digest
	 *            明文
	 * @param signed
	 *            待验证签名
	 *
	 * @return 验签成功返回true，失败返回false
	 */
	static boolean verifySign(PublicKey publicKey, byte[] digest, byte[] signed) {
		boolean signedSuccess;
		try {
			final Signature verifySign = Signature.getInstance("SM3withSM2",
					BouncyCastleProvider.PROVIDER_NAME);
			verifySign.initVerify(publicKey);
			verifySign.update(digest);
			signedSuccess = verifySign.verify(signed);
		} catch (SignatureException e) {
			signedSuccess = false;
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
			throw new RuntimeException(e);
		}
		return signedSuccess;
	}

	/**
	 * 由二进制形式公钥转换为公钥对象
	 *
	 * @param key
	 * @return 公钥对象
	 */
	static PublicKey getPublicKey(byte[] key) {
		try {
			// No provider is named, so any installed provider supporting EC may parse the key; the
			// spec takes the encoding that getEncoded() gives in signBySm2.
			KeyFactory kf = KeyFactory.getInstance("EC");
			X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
			return kf.generatePublic(spec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new RuntimeException(e);
		}
	}
}
