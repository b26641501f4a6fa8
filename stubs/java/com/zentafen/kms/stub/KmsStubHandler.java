/*
 * Stand-in for the KMS server, which cannot be had here: KmsApi kept in memory, with real
 * SM2/SM3/SM4 cryptography from BouncyCastle. For tests and tries; left out of the jar.
 */
package com.zentafen.kms.stub;

import com.ghca.kms.thrift.api.*;
import com.zentafen.kms.sdk.ed.CompressUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KmsStubHandler implements KmsApi.Iface {

    /** The fixed IV of the SDK's SM4 calls (KmsGm.IV). */
    static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final byte[] ZERO_IV = new byte[16];
    private static final long TOKEN_MILLIS = 15 * 60 * 1000;
    private static final int ID_LEN = 36;
    private static final int CIPHER_KEY_LEN = 32;

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final String accessKey;
    private final byte[] secretKey;
    private volatile boolean wrap;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> sm4Keys = new ConcurrentHashMap<>();
    private final Map<String, KeyPair> sm2Keys = new ConcurrentHashMap<>();
    private final Map<String, String[]> dataKeys = new ConcurrentHashMap<>();
    private final KeyPair exportKey = newSm2KeyPair();

    public KmsStubHandler(String accessKey, String secretKey, List<String> sm4KeyIds,
                          List<String> sm2KeyIds, boolean wrap) {
        this.accessKey = accessKey;
        this.secretKey = secretKey.getBytes();
        this.wrap = wrap;
        sm4KeyIds.forEach(id -> sm4Keys.put(id, randomBytes(16)));
        sm2KeyIds.forEach(id -> sm2Keys.put(id, newSm2KeyPair()));
    }

    /** Wrap on: decrypted values go back encrypted under the secret key. */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    private static TApplicationException refuse(String message) {
        return new TApplicationException(TApplicationException.INTERNAL_ERROR, message);
    }

    private String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_MILLIS);
        return token;
    }

    private void checkToken(String token) throws TException {
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw refuse("unknown or expired access token");
        }
    }

    private byte[] sm4Key(String keyId) throws TException {
        byte[] key = keyId == null ? null : sm4Keys.get(keyId);
        if (key == null) {
            throw refuse("no SM4 key " + keyId);
        }
        return key;
    }

    private KeyPair sm2Key(String keyId) throws TException {
        KeyPair key = keyId == null ? null : sm2Keys.get(keyId);
        if (key == null) {
            throw refuse("no SM2 key " + keyId);
        }
        return key;
    }

    /** The cmk id and Base64 plain key of a data key. */
    private String[] dataKey(String dataKeyId) throws TException {
        String[] dataKey = dataKeyId == null ? null : dataKeys.get(dataKeyId);
        if (dataKey == null) {
            throw refuse("no data key " + dataKeyId);
        }
        return dataKey;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static KeyPair newSm2KeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sm4(String transformation, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("SM4/" + transformation, "BC");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] unb64(String data) {
        return Base64.getDecoder().decode(data);
    }

    /** What a decrypting call returns: under the secret key with wrap on, else plain. */
    private byte[] wrapCbc(byte[] plain) {
        return wrap ? sm4("CBC/NoPadding", true, secretKey, IV, plain) : plain;
    }

    private byte[] sm2(boolean encrypt, KeyPair key, byte[] data) {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(encrypt, encrypt
                    ? new ParametersWithRandom(ECUtil.generatePublicKeyParameter(key.getPublic()), random)
                    : ECUtil.generatePrivateKeyParameter(key.getPrivate()));
            return engine.processBlock(data, 0, data.length);
        } catch (GeneralSecurityException | org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] sign(KeyPair key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SM3withSM2", "BC");
            signature.initSign(key.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String verify(KeyPair key, byte[] data, String sign) {
        try {
            Signature signature = Signature.getInstance("SM3withSM2", "BC");
            signature.initVerify(key.getPublic());
            signature.update(data);
            return String.valueOf(signature.verify(unb64(sign)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "false";
        }
    }

    private static byte[] hmac(byte[] key, byte[] data, DigestAlgorithm algorithm) {
        Digest digest = algorithm == DigestAlgorithm.SHA256 ? new SHA256Digest() : new SM3Digest();
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private KeyMetadata metadata(String keyId) throws TException {
        if (!sm4Keys.containsKey(keyId) && !sm2Keys.containsKey(keyId)) {
            throw refuse("no key " + keyId);
        }
        return new KeyMetadata(keyId, "arn:kms:stub:key/" + keyId);
    }

    @Override
    public ChallengeResponse getChallenge(ChallengeRequest request) throws TException {
        if (!accessKey.equals(request.getAccessKey())) {
            throw refuse("unknown access key");
        }
        // challenge || access key fills whole SM4 blocks
        int length = 16 + Math.floorMod(-accessKey.getBytes().length, 16);
        byte[] challenge = randomBytes(length);
        challenges.put(accessKey, challenge);
        return new ChallengeResponse(b64(challenge));
    }

    @Override
    public ChallengeTokenResponse getChallengeToken(ChallengeTokenRequest request) throws TException {
        byte[] challenge = challenges.remove(String.valueOf(request.getAccessKey()));
        if (challenge == null) {
            throw refuse("no challenge was asked for");
        }
        byte[] ak = accessKey.getBytes();
        byte[] expected = Arrays.copyOf(challenge, challenge.length + ak.length);
        System.arraycopy(ak, 0, expected, challenge.length, ak.length);
        expected = sm4("CBC/NoPadding", true, secretKey, IV, expected);
        if (!Arrays.equals(expected, unb64(request.getEncryptedChallenge()))) {
            throw refuse("challenge answer is wrong");
        }
        return new ChallengeTokenResponse(issueToken());
    }

    @Override
    public TokenResponse getToken(TokenRequest request) throws TException {
        byte[] plain;
        try {
            plain = sm4("CBC/PKCS7Padding", false, secretKey, IV, unb64(request.getSecretKey()));
        } catch (IllegalArgumentException e) {
            throw refuse("secret key answer is wrong");
        }
        if (!accessKey.equals(request.getAccesskey())
                || !new String(plain).equals(request.getRandom() + "-" + request.getDateTime())) {
            throw refuse("secret key answer is wrong");
        }
        return new TokenResponse(issueToken());
    }

    @Override
    public EncryptResponse encrypt(EncryptRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] cipher = sm4("CBC/PKCS7Padding", true, sm4Key(request.getKeyId()), IV,
                unb64(request.getPlaintext()));
        return new EncryptResponse(request.getKeyId(), b64(cipher));
    }

    @Override
    public DecryptResponse decrypt(DecryptRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] plain = sm4("CBC/PKCS7Padding", false, sm4Key(request.getKeyId()), IV,
                unb64(request.getCiphertextBlob()));
        return new DecryptResponse(request.getKeyId(), b64(wrapCbc(plain)));
    }

    @Override
    public GenerateRandomResponse generateRandom(GenerateRandomRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new GenerateRandomResponse(ByteBuffer.wrap(randomBytes(request.getByteLength())));
    }

    @Override
    public CreateKeyResponse createKey(CreateKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        String keyId = UUID.randomUUID().toString();
        if (request.getKeySpec() == KeySpec.EC_SM2) {
            sm2Keys.put(keyId, newSm2KeyPair());
        } else {
            sm4Keys.put(keyId, randomBytes(16));
        }
        return new CreateKeyResponse(metadata(keyId));
    }

    @Override
    public DescribeKeyResponse describeKey(DescribeKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new DescribeKeyResponse(metadata(request.getKeyId()));
    }

    @Override
    public void deleteKey(DeleteKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        metadata(request.getKeyId());
        sm4Keys.remove(request.getKeyId());
        sm2Keys.remove(request.getKeyId());
    }

    @Override
    public GetPublicKeyResponse getPublicKey(GetPublicKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new GetPublicKeyResponse(request.getKeyId(),
                b64(sm2Key(request.getKeyId()).getPublic().getEncoded()));
    }

    @Override
    public GenerateDataKeyResponse generateDataKey(GenerateDataKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] cmk = sm4Key(request.getKeyId());
        byte[] plain = randomBytes(request.getNumberOfBytes());
        String dataKeyId = UUID.randomUUID().toString();
        dataKeys.put(dataKeyId, new String[] {request.getKeyId(), b64(plain)});
        return new GenerateDataKeyResponse(request.getKeyId(), dataKeyId,
                b64(sm4("CBC/PKCS7Padding", true, cmk, IV, plain)),
                b64(sm4("CBC/NoPadding", true, secretKey, IV, plain)));
    }

    @Override
    public GetDataKeyResponse getDataKey(GetDataKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        String[] dataKey = dataKey(request.getDataKeyId());
        return new GetDataKeyResponse(b64(sm4("GCM/NoPadding", true, secretKey, IV, unb64(dataKey[1]))));
    }

    @Override
    public AsymmetricSignResponse asymmetricSign(AsymmetricSignRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new AsymmetricSignResponse(b64(sign(sm2Key(request.getKeyId()), unb64(request.getDigest()))));
    }

    @Override
    public AsymmetricVerifyResponse asymmetricVerify(AsymmetricVerifyRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new AsymmetricVerifyResponse(
                verify(sm2Key(request.getKeyId()), unb64(request.getDigest()), request.getValue()));
    }

    @Override
    public SignWithHashedResponse signWithHash(SignWithHashedRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new SignWithHashedResponse(b64(sign(sm2Key(request.getKeyId()), unb64(request.getDigest()))));
    }

    @Override
    public VerifyWithHashedResponse verifyWithHash(VerifyWithHashedRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new VerifyWithHashedResponse(
                verify(sm2Key(request.getKeyId()), unb64(request.getDigest()), request.getSign()));
    }

    @Override
    public GenerateKeyPairResponse generateKeyPair(GenerateKeyPairRequest request) throws TException {
        checkToken(request.getAccessToken());
        KeyPair keyPair = newSm2KeyPair();
        return new GenerateKeyPairResponse(b64(keyPair.getPublic().getEncoded()),
                b64(keyPair.getPrivate().getEncoded()));
    }

    @Override
    public AsymmetricEncryptResponse asymmetricEncrypt(AsymmetricEncryptRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new AsymmetricEncryptResponse(
                b64(sm2(true, sm2Key(request.getKeyId()), unb64(request.getPlaintext()))));
    }

    @Override
    public AsymmetricDecryptResponse asymmetricDecrypt(AsymmetricDecryptRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] plain = sm2(false, sm2Key(request.getKeyId()), unb64(request.getCiphertextBlob()));
        return new AsymmetricDecryptResponse(
                b64(wrap ? sm4("GCM/NoPadding", true, secretKey, IV, plain) : plain));
    }

    private static String cipherMode(Mode mode) {
        return mode == Mode.GCM ? "GCM/NoPadding" : "CBC/PKCS7Padding";
    }

    @Override
    public EncryptByDataKeyResponse encryptByDataKey(EncryptByDataKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        String[] dataKey = dataKey(request.getDataId());
        byte[] plainKey = unb64(dataKey[1]);
        byte[] cipher = sm4(cipherMode(request.getMode()), true, plainKey, ZERO_IV, unb64(request.getPlainText()));
        byte[] cipherKey = sm4("CBC/PKCS7Padding", true, sm4Key(dataKey[0]), IV, plainKey);
        ByteBuffer out = ByteBuffer.allocate(cipher.length + cipherKey.length + ID_LEN);
        out.put(cipher).put(cipherKey).put(dataKey[0].getBytes());
        return new EncryptByDataKeyResponse(b64(out.array()));
    }

    @Override
    public DecryptByDataKeyResponse decryptByDataKey(DecryptByDataKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] data = unb64(request.getCipherText());
        int cipherLength = data.length - CIPHER_KEY_LEN - ID_LEN;
        CompressUtil.CmkIdAndIv idAndIv = CompressUtil.uncompressCmkIdAndIv(
                Arrays.copyOfRange(data, cipherLength + CIPHER_KEY_LEN, data.length));
        byte[] plainKey = sm4("CBC/PKCS7Padding", false, sm4Key(new String(idAndIv.getCmkId())), IV,
                Arrays.copyOfRange(data, cipherLength, cipherLength + CIPHER_KEY_LEN));
        byte[] plain = sm4(cipherMode(request.getMode()), false, plainKey, idAndIv.getIv(),
                Arrays.copyOf(data, cipherLength));
        return new DecryptByDataKeyResponse(b64(plain));
    }

    @Override
    public HmacResponse hmac(HmacRequest request) throws TException {
        checkToken(request.getAccessToken());
        return new HmacResponse(ByteBuffer.wrap(hmac(sm4Key(request.getKeyId()),
                unb64(request.getPlaintext()), request.getDigestAlgorithm())));
    }

    @Override
    public HmacVerifyResponse hmacVerify(HmacVerifyRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] expected = hmac(sm4Key(request.getKeyId()), unb64(request.getPlaintext()),
                request.getDigestAlgorithm());
        return new HmacVerifyResponse(Arrays.equals(expected, unb64(request.getHmactext())));
    }

    /**
     * The key under the server's own SM2 key, as five big-endian ints (lengths of x, y, c, m,
     * then the length of c) and x, y, c, m.
     */
    @Override
    public ExportSymmetricKeyResponse exportSymmetricKey(ExportSymmetricKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        byte[] sealed = sm2(true, exportKey, sm4Key(request.getExportKeyId()));
        // C1 (04 || x || y), C3 (the SM3 hash, m), C2 (the cipher, c)
        byte[] x = Arrays.copyOfRange(sealed, 1, 33);
        byte[] y = Arrays.copyOfRange(sealed, 33, 65);
        byte[] m = Arrays.copyOfRange(sealed, 65, 97);
        byte[] c = Arrays.copyOfRange(sealed, 97, sealed.length);
        ByteBuffer out = ByteBuffer.allocate(20 + sealed.length - 1);
        out.putInt(x.length).putInt(y.length).putInt(c.length).putInt(m.length).putInt(c.length);
        out.put(x).put(y).put(c).put(m);
        return new ExportSymmetricKeyResponse(ByteBuffer.wrap(out.array()));
    }

    @Override
    public DeriveKeyResponse deriveKey(DeriveKeyRequest request) throws TException {
        checkToken(request.getAccessToken());
        HKDFBytesGenerator kdf = new HKDFBytesGenerator(new SHA256Digest());
        kdf.init(new HKDFParameters(sm4Key(request.getKeyId()), request.getSalt(), new byte[0]));
        byte[] key = new byte[request.getByteLength()];
        kdf.generateBytes(key, 0, key.length);
        return new DeriveKeyResponse(ByteBuffer.wrap(key));
    }

    @Override
    public String ping(PingRequest request) {
        return "pong";
    }
}
