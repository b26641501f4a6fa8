/*
 * Performs key-management operations as remote calls to a Thrift KmsApi service, while subclasses
 * decide how a client connection is obtained and given back. Nearly every operation follows the
 * same path: get an access token from a static cache shared by all instances, borrow a client,
 * lock it, build and send one request, then return the client in a finally block. Tokens come from
 * a challenge-response exchange that uses the configured access key and secret key, and are reused
 * until the cache expires them. Some server results arrive wrapped under the configured secret key
 * and are unwrapped locally through KmsGm before being returned.
 */
package com.zentafen.kms.sdk.ed;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.AsymmetricDecryptRequest;
import com.ghca.kms.thrift.api.AsymmetricDecryptResponse;
import com.ghca.kms.thrift.api.AsymmetricEncryptRequest;
import com.ghca.kms.thrift.api.AsymmetricEncryptResponse;
import com.ghca.kms.thrift.api.AsymmetricSignRequest;
import com.ghca.kms.thrift.api.AsymmetricVerifyRequest;
import com.ghca.kms.thrift.api.ChallengeRequest;
import com.ghca.kms.thrift.api.ChallengeResponse;
import com.ghca.kms.thrift.api.ChallengeTokenRequest;
import com.ghca.kms.thrift.api.ChallengeTokenResponse;
import com.ghca.kms.thrift.api.CreateKeyRequest;
import com.ghca.kms.thrift.api.CreateKeyResponse;
import com.ghca.kms.thrift.api.DecryptByDataKeyRequest;
import com.ghca.kms.thrift.api.DecryptRequest;
import com.ghca.kms.thrift.api.DecryptResponse;
import com.ghca.kms.thrift.api.DeleteKeyRequest;
import com.ghca.kms.thrift.api.DeriveAlgorithm;
import com.ghca.kms.thrift.api.DeriveKeyRequest;
import com.ghca.kms.thrift.api.DeriveKeyResponse;
import com.ghca.kms.thrift.api.DescribeKeyRequest;
import com.ghca.kms.thrift.api.DescribeKeyResponse;
import com.ghca.kms.thrift.api.DigestAlgorithm;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.EncryptByDataKeyRequest;
import com.ghca.kms.thrift.api.EncryptRequest;
import com.ghca.kms.thrift.api.EncryptResponse;
import com.ghca.kms.thrift.api.ExportSymmetricKeyRequest;
import com.ghca.kms.thrift.api.ExportSymmetricKeyResponse;
import com.ghca.kms.thrift.api.GenerateDataKeyRequest;
import com.ghca.kms.thrift.api.GenerateDataKeyResponse;
import com.ghca.kms.thrift.api.GenerateKeyPairRequest;
import com.ghca.kms.thrift.api.GenerateKeyPairResponse;
import com.ghca.kms.thrift.api.GenerateRandomRequest;
import com.ghca.kms.thrift.api.GenerateRandomResponse;
import com.ghca.kms.thrift.api.GetDataKeyRequest;
import com.ghca.kms.thrift.api.GetDataKeyResponse;
import com.ghca.kms.thrift.api.GetPublicKeyRequest;
import com.ghca.kms.thrift.api.GetPublicKeyResponse;
import com.ghca.kms.thrift.api.HmacRequest;
import com.ghca.kms.thrift.api.HmacResponse;
import com.ghca.kms.thrift.api.HmacVerifyRequest;
import com.ghca.kms.thrift.api.HmacVerifyResponse;
import com.ghca.kms.thrift.api.KeySpec;
import com.ghca.kms.thrift.api.KeyUsage;
import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.Origin;
import com.ghca.kms.thrift.api.PingRequest;
import com.ghca.kms.thrift.api.ProtectionLevel;
import com.ghca.kms.thrift.api.SignWithHashedRequest;
import com.ghca.kms.thrift.api.TokenRequest;
import com.ghca.kms.thrift.api.TokenResponse;
import com.ghca.kms.thrift.api.VerifyWithHashedRequest;

import java.security.PublicKey;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;

import org.apache.thrift.TException;

/**
 * Base for KmsClient implementations: subclasses supply only client acquisition and release, plus
 * getApiClient.
 */
abstract class AbstractKmsClient implements KmsClient {

  /**
   * Default data key length in bytes; also the number of ciphertext bytes that generateCrtKey
   * keeps as its key.
   */
  private static final int KEY_LEN = 16;

  /**
   * The single cache key under which the current access token is stored.
   */
  private static final String TOKEN_KEY = "token";
  /**
   * Hutool timed cache whose entries expire 360000 ms (six minutes) after they are put; being
   * static, one token is shared by every instance in the class loader.
   */
  private static TimedCache<String, String> timedCache = CacheUtil.newTimedCache(360000);

  static {
    // Starts a background prune every 200000 ms, so expired tokens are dropped even when nothing
    // reads them.
    timedCache.schedulePrune(200000);
  }

  /**
   * Configuration singleton that supplies key ids, the access key and the secret key; every
   * instance reads the same settings.
   */
  private final KmsClientConfig kmsClientConfig = KmsClientConfig.getInstance();

  /**
   * The server's verify result text is compared to this case-sensitively; any other value,
   * including null, counts as failed verification.
   */
  private static final String TRUE = "true";

  /**
   * Supplies the client for one call; every caller here hands it back through returnKmsApiClient
   * in a finally block, even when the call throws.
   */
  protected abstract KmsApi.Client getKmsApiClient() throws TException;

  /**
   * Receives each client obtained from getKmsApiClient once its call finishes or fails; callers
   * invoke it while still holding the client's monitor.
   */
  protected abstract void returnKmsApiClient(KmsApi.Client apiClient) throws TException;

  /**
   * Derives a 16-byte key: the server encrypts the Base64 of the access key under the CRT key id,
   * and the first KEY_LEN bytes of the decoded ciphertext are kept. The same array fills both the
   * encrypted and plain halves of the returned DataKey. A ciphertext shorter than 16 bytes makes
   * arraycopy throw IndexOutOfBoundsException.
   */
  @Override
  public DataKey generateCrtKey() throws TException {

    // The token is fetched before borrowing a client because a cache miss makes getTokenFromServer
    // borrow its own client; this order keeps one method from holding two clients at once.
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    // Locks the borrowed client so only one thread at a time runs a request/response exchange on
    // it; the finally runs inside the lock, so the client is returned before the monitor is
    // released.
    synchronized (apiClient) {
      try {
        EncryptRequest encryptRequest = new EncryptRequest();
        encryptRequest.setAccessToken(token);
        encryptRequest.setKeyId(kmsClientConfig.getCrtKeyId());
        encryptRequest.setPlaintext(Base64.getEncoder()
            .encodeToString(kmsClientConfig.getAccessKey().getBytes()));
        EncryptResponse encryptResponse = apiClient.encrypt(encryptRequest);
        byte[] ciphertext = Base64.getDecoder().decode(encryptResponse.getCiphertextBlob());
        byte[] sk = new byte[KEY_LEN];
        // Only bytes 0 to 15 are copied; the rest of the ciphertext is discarded.
        System.arraycopy(ciphertext, 0, sk, 0, sk.length);
        return new DataKey(sk, sk, encryptResponse.getKeyId());
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }


  /**
   * Has the server decrypt cipherData under cmkKeyId. The server's plaintext is itself Base64
   * ciphertext under the configured secret key, which decryptKey opens locally. The caller's
   * cipherKey and cipherData pass unchanged into the four-argument DataKey.
   */
  @Override
  public DataKey decryptOldDataKey(byte[] cipherKey, String cipherData, String cmkKeyId)
      throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        DecryptRequest decryptRequest = new DecryptRequest();
        decryptRequest.setAccessToken(token);
        decryptRequest.setKeyId(cmkKeyId);
        decryptRequest.setCiphertextBlob(cipherData);
        DecryptResponse decryptResponse = apiClient.decrypt(decryptRequest);
        return new DataKey(cipherKey,
                           cipherData,
                           decryptKey(decryptResponse.getPlaintext()),
                           cmkKeyId);
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }


  /**
   * Base64-decodes the value and decrypts it with KmsGm.sm4Decrypt, keyed by the configured secret
   * key's bytes in the platform default charset; used by decryptOldDataKey and generateDataKey.
   */
  private byte[] decryptKey(String ciphertextBlob) {
    String sk = kmsClientConfig.getSecretKey();
    byte[] cipher = Base64.getDecoder().decode(ciphertextBlob);
    return KmsGm.sm4Decrypt(sk.getBytes(), cipher);
  }

  /**
   * Same as decryptKey but goes through KmsGm.sm4GCMDecrypt; used only when asymmetricDecrypt is
   * asked to unwrap its result.
   */
  private byte[] gcmDecryptKey(String ciphertextBlob) {
    String sk = kmsClientConfig.getSecretKey();
    byte[] cipher = Base64.getDecoder().decode(ciphertextBlob);
    return KmsGm.sm4GCMDecrypt(sk.getBytes(), cipher);
  }


  /**
   * Generates a KEY_LEN (16-byte) SM4 data key under the configured CBC key id.
   */
  @Override
  public DataKey generateDataKey() throws TException {
    return generateDataKey(kmsClientConfig.getCbcKeyId(), KEY_LEN);
  }

  /**
   * Asks the server for length random bytes; the same array fills both DataKey byte fields, and no
   * key id is set.
   */
  @Override
  public DataKey generateRandom(int length) throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        GenerateRandomRequest request = new GenerateRandomRequest();
        request.setAccessToken(accessToken);
        request.setByteLength(length);
        GenerateRandomResponse response = apiClient.generateRandom(request);
        return new DataKey(response.getRandom(), response.getRandom(), null);
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Creates an SM2 signing/verification key at HSM protection, with automatic rotation off and a
   * fixed description label; only the new key id is returned.
   */
  @Override
  public String createKeyForSignVerify() throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        CreateKeyRequest request = new CreateKeyRequest();
        request.setAccessToken(accessToken);
        request.setDescription("签名验签");
        request.setKeySpec(KeySpec.EC_SM2);
        request.setKeyUsage(KeyUsage.SIGN_VERIFY);
        request.setOrigin(Origin.KMS);
        request.setProtectionLevel(ProtectionLevel.HSM);
        request.setEnableAutomaticRotation(false);
        CreateKeyResponse response = apiClient.createKey(request);
        return response.getKeyMetadata().getKeyId();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Returns the server's public key string unchanged, unlike getSm2PublicKey, which decodes it
   * into a PublicKey; keyVersionId is sent as passed.
   */
  @Override
  public String getPublicKey(String keyId, String keyVersionId) throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        GetPublicKeyRequest request = new GetPublicKeyRequest();
        request.setAccessToken(accessToken);
        request.setKeyId(keyId);
        request.setKeyVersionId(keyVersionId);
        GetPublicKeyResponse response = apiClient.getPublicKey(request);
        return response.getPublicKey();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * length is the data key size in bytes; the key is generated under the configured CBC key id.
   */
  @Override
  public DataKey generateDataKey(int length) throws TException {
    return generateDataKey(kmsClientConfig.getCbcKeyId(), length);
  }

  /**
   * Requests an SM4 data key of length bytes under cmkId. The ciphertext blob is Base64-decoded
   * and kept as the encrypted key. The plaintext field, wrapped under the configured secret key,
   * is unwrapped by decryptKey. The server's data key id is copied onto the result, so the key can
   * later be fetched with getDataKey.
   */
  @Override
  public DataKey generateDataKey(String cmkId, int length) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        GenerateDataKeyRequest request = new GenerateDataKeyRequest();
        request.setAccessToken(token);
        request.setKeyId(cmkId);
        request.setKeySpec(KeySpec.SM4);
        request.setNumberOfBytes(length);
        GenerateDataKeyResponse response = apiClient.generateDataKey(request);
        DataKey dataKey = new DataKey(Base64.getDecoder().decode(response.getCiphertextBlob()),
                                      decryptKey(response.getPlaintext()),
                                      response.getKeyId());
        dataKey.setDataKeyId(response.getDataKeyId());
        return dataKey;
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Fetches a stored data key by id. The decoded key bytes become the encrypted half of the
   * DataKey and, after GCM decryption with the configured secret key, the plain half. The key id
   * stays null, and the requested dataKeyId is set on the result.
   */
  @Override
  public DataKey getDataKey(String dataKeyId) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        GetDataKeyRequest getDataKeyRequest = new GetDataKeyRequest();
        getDataKeyRequest.setAccessToken(token);
        getDataKeyRequest.setDataKeyId(dataKeyId);
        GetDataKeyResponse dataKeyResponse = apiClient.getDataKey(getDataKeyRequest);
        String secretKey = kmsClientConfig.getSecretKey();
        byte[] encryptKey = Base64.getDecoder().decode(dataKeyResponse.getKey());
        // Decrypts inline rather than through gcmDecryptKey because the decoded bytes are also
        // kept as the encrypted half.
        DataKey dataKey = new DataKey(encryptKey,
                                      KmsGm.sm4GCMDecrypt(secretKey.getBytes(), encryptKey),
                                      null);
        dataKey.setDataKeyId(dataKeyId);
        return dataKey;
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Returns only the ARN from the key's metadata.
   */
  @Override
  public String describeKey(String keyId) throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        DescribeKeyRequest request = new DescribeKeyRequest();
        request.setAccessToken(accessToken);
        request.setKeyId(keyId);
        DescribeKeyResponse response = apiClient.describeKey(request);
        return response.getKeyMetadata().getArn();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Double-checked lookup. A hit on the first read skips locking. On a miss, the re-read under the
   * cache's monitor lets only one thread fetch a new token, and threads waiting on the lock then
   * find it cached. Reads pass false so they do not update the entry's last access, so a token
   * lives 360000 ms from when it was put.
   */
  @Override
  public String getToken() throws TException {
    String cacheToken = timedCache.get(TOKEN_KEY, false);
    if (cacheToken == null) {
      synchronized (timedCache) {
        cacheToken = timedCache.get(TOKEN_KEY, false);
        if (cacheToken == null) {
          cacheToken = getTokenFromServer();
          // The put comes after the fetch, so a failed fetch throws before anything is cached and
          // the next call simply tries again.
          timedCache.put(TOKEN_KEY, cacheToken);
        }
      }
    }
    return cacheToken;
  }

  /**
   * Challenge-response login. The server issues a challenge for the access key; the client
   * encrypts the challenge bytes followed by the access key bytes with the secret key; the server
   * answers with an access token. It sends no token itself, since this is how tokens are made, and
   * it is reached only from getToken under the cache lock.
   */
  private String getTokenFromServer() throws TException {
    KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        ChallengeRequest challengeRequest = new ChallengeRequest();
        challengeRequest.setAccessKey(kmsClientConfig.getAccessKey());

        ChallengeResponse response = apiClient.getChallenge(challengeRequest);
        byte[] challengeCode = Base64.getDecoder().decode(response.getChallengeCode());
        byte[] accessKey = kmsClientConfig.getAccessKey().getBytes();
        // One array holds both parts, challenge first: a 16-byte challenge and a 20-byte access
        // key give a 36-byte source, with the key starting at offset 16.
        byte[] source = new byte[challengeCode.length + accessKey.length];
        System.arraycopy(challengeCode, 0, source, 0, challengeCode.length);
        System.arraycopy(accessKey, 0, source, challengeCode.length, accessKey.length);
        byte[] encrypted = KmsGm.sm4Encrypt(kmsClientConfig.getSecretKey().getBytes(), source);

        // The access key is sent in the request alongside the Base64 of the encrypted bytes.
        ChallengeTokenRequest challengeTokenRequest =
            new ChallengeTokenRequest(kmsClientConfig.getAccessKey(),
                                      Base64.getEncoder().encodeToString(encrypted));

        ChallengeTokenResponse challengeTokenResponse =
            apiClient.getChallengeToken(challengeTokenRequest);
        return challengeTokenResponse.getAccessToken();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  private String getTokenWithTimestamp() throws TException {
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        TokenRequest request = new TokenRequest();
        request.setAccesskey(kmsClientConfig.getAccessKey());
        String random = UUID.randomUUID().toString() + UUID.randomUUID();
        random = random.replace("-", "");
        String dateTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
            .format(LocalDateTime.now(ZoneOffset.UTC));
        request.setRandom(random);
        request.setDateTime(dateTime);
        byte[] secretKey = KmsGm.sm4EncryptPkcs7PaddingIv(kmsClientConfig.getSecretKey()
                                                              .getBytes(),
                                                          (random + "-" + request.getDateTime())
                                                              .getBytes());
        request.setSecretKey(Base64.getEncoder().encodeToString(secretKey));
        TokenResponse response = apiClient.getToken(request);
        return response.getAccessToken();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Creates an SM2 key for the given usage at SOFTWARE protection, where createKeyForSignVerify
   * asks for HSM; returns the key id.
   */
  @Override
  public String generateSm2Keypair(KeyUsage usage) throws TException {

    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        CreateKeyRequest request = new CreateKeyRequest();
        request.setAccessToken(token);
        request.setKeySpec(KeySpec.EC_SM2);
        request.setKeyUsage(usage);
        request.setProtectionLevel(ProtectionLevel.SOFTWARE);
        request.setOrigin(Origin.KMS);
        CreateKeyResponse response = apiClient.createKey(request);
        return response.getKeyMetadata().getKeyId();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Fetches the public key without a version id and decodes its Base64 into a PublicKey through
   * KmsGm.getPublicKey.
   */
  @Override
  public PublicKey getSm2PublicKey(String keyId) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        GetPublicKeyRequest request = new GetPublicKeyRequest();
        request.setAccessToken(token);
        request.setKeyId(keyId);
        GetPublicKeyResponse response = apiClient.getPublicKey(request);
        return KmsGm.getPublicKey(Base64.getDecoder().decode(response.getPublicKey()));
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Sends a delete for keyId and ignores the response, so only a thrown TException signals
   * failure.
   */
  @Override
  public void destroyKey(String keyId) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        DeleteKeyRequest request = new DeleteKeyRequest();
        request.setAccessToken(token);
        request.setKeyId(keyId);
        apiClient.deleteKey(request);
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * The request's digest field carries the whole message, Base64-encoded; nothing is hashed here.
   * The server's signature value is returned as given.
   */
  @Override
  public String signWithPlain(String keyId,
                              String keyVersionId,
                              byte[] plainText,
                              Algorithm algorithm)
      throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        AsymmetricSignRequest request = new AsymmetricSignRequest();
        request.setAccessToken(accessToken);
        request.setKeyId(keyId);
        request.setAlgorithm(algorithm);
        request.setDigest(Base64.getEncoder().encodeToString(plainText));
        request.setKeyVersionId(keyVersionId);
        return apiClient.asymmetricSign(request).getValue();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Sends the message and signature to the server and returns true only when the reply value is
   * exactly the text "true".
   */
  @Override
  public boolean verifyWithPlain(String keyId,
                                 String keyVersionId,
                                 byte[] plainText,
                                 Algorithm algorithm,
                                 String signatureBlob)
      throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        AsymmetricVerifyRequest request = new AsymmetricVerifyRequest();
        request.setAccessToken(accessToken);
        request.setKeyId(keyId);
        request.setAlgorithm(algorithm);
        request.setDigest(Base64.getEncoder().encodeToString(plainText));
        request.setValue(signatureBlob);
        request.setKeyVersionId(keyVersionId);
        return TRUE.equals(apiClient.asymmetricVerify(request).getValue());
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Signs a precomputed hash. check runs first, so a wrong-length digest or an unsupported type
   * throws RuntimeException before any token fetch or network call.
   */
  @Override
  public String signWithDigest(String keyId, byte[] digest, DigestType digestType)
      throws TException {
    check(digest, digestType);
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        SignWithHashedRequest request = new SignWithHashedRequest();
        request.setAccessToken(token);
        request.setKeyId(keyId);
        request.setDigest(Base64.getEncoder().encodeToString(digest));
        request.setDigestType(digestType);
        return apiClient.signWithHash(request).getValue();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Verification counterpart of signWithDigest, with the same up-front length check; returns true
   * only for the exact reply "true".
   */
  @Override
  public boolean verifyWithDigest(String keyId, byte[] digest, DigestType digestType,
                                  String signatureBlob)
      throws TException {
    check(digest, digestType);
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        VerifyWithHashedRequest request = new VerifyWithHashedRequest();
        request.setAccessToken(token);
        request.setKeyId(keyId);
        request.setDigest(Base64.getEncoder().encodeToString(digest));
        request.setDigestType(digestType);
        request.setSign(signatureBlob);
        return TRUE.equals(apiClient.verifyWithHash(request).getValue());
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }


  /**
   * plainText is sent as given, without Base64-encoding it here, and the server's ciphertext
   * string is returned.
   */
  @Override
  public String encrypt(String keyId, String plainText) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        EncryptRequest request = new EncryptRequest();
        request.setAccessToken(token);
        request.setKeyId(keyId);
        request.setPlaintext(plainText);
        EncryptResponse response = apiClient.encrypt(request);
        return response.getCiphertextBlob();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Decrypts under keyId and Base64-decodes the server's plaintext. With useSkToDecryptData false,
   * only trailing PKCS#7 padding is stripped. With true, the bytes are decrypted again with the
   * configured secret key through KmsGm.sm4DecryptPkcs7PaddingIv.
   */
  @Override
  public byte[] decrypt(String keyId, String cipherText, boolean useSkToDecryptData)
      throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        DecryptRequest request = new DecryptRequest();
        request.setAccessToken(token);
        request.setKeyId(keyId);
        request.setCiphertextBlob(cipherText);
        DecryptResponse response = apiClient.decrypt(request);
        byte[] plaintext = Base64.getDecoder().decode(response.getPlaintext());
        if (!useSkToDecryptData) {
          return pkcs7cutting(plaintext);
        }
        return KmsGm.sm4DecryptPkcs7PaddingIv(kmsClientConfig.getSecretKey().getBytes(), plaintext);
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }


  /**
   * Encrypts under the configured CBC key id.
   */
  @Override
  public String encrypt(String plainText) throws TException {
    return encrypt(kmsClientConfig.getCbcKeyId(), plainText);
  }

  /**
   * Decrypts under the configured CBC key id; the flag works as in the three-argument decrypt.
   */
  @Override
  public byte[] decrypt(String cipherText, boolean useSkToDecryptData) throws TException {
    return decrypt(kmsClientConfig.getCbcKeyId(), cipherText, useSkToDecryptData);
  }

  /**
   * Returns the public key and the plain private key, read straight from the response's public
   * fields.
   */
  @Override
  public DataKeyPair generateKeyPair(KeySpec spec) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        GenerateKeyPairRequest request = new GenerateKeyPairRequest();
        request.setAccessToken(token);
        request.setKeySpec(spec);
        GenerateKeyPairResponse response = apiClient.generateKeyPair(request);
        return new DataKeyPair(response.publicKey, response.plainPrivateKey);
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Encrypts under the configured asymmetric key id.
   */
  @Override
  public String asymmetricEncrypt(String plainText) throws TException {
    return asymmetricEncrypt(kmsClientConfig.getAsymmetricKeyId(), plainText);
  }

  /**
   * The algorithm field is set directly to SM2DSA on every call, and no key version is sent.
   */
  @Override
  public String asymmetricEncrypt(String keyId, String plainText) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        AsymmetricEncryptRequest request = new AsymmetricEncryptRequest();
        request.algorithm = Algorithm.SM2DSA;
        request.setAccessToken(token);
        request.setKeyId(keyId);
        request.setPlaintext(plainText);
        AsymmetricEncryptResponse response = apiClient.asymmetricEncrypt(request);
        return response.getCiphertextBlob();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Same as the two-argument form, but the request is pinned to keyVersionId.
   */
  @Override
  public String asymmetricEncrypt(String keyId,
                                  String keyVersionId,
                                  String plainText) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        AsymmetricEncryptRequest request = new AsymmetricEncryptRequest();
        request.algorithm = Algorithm.SM2DSA;
        request.setAccessToken(token);
        request.setKeyId(keyId);
        request.setKeyVersionId(keyVersionId);
        request.setPlaintext(plainText);
        AsymmetricEncryptResponse response = apiClient.asymmetricEncrypt(request);
        return response.getCiphertextBlob();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Uses the configured asymmetric key id and always unwraps the result with the secret key.
   */
  @Override
  public String asymmetricDecrypt(String cipherText) throws TException {
    return asymmetricDecrypt(kmsClientConfig.getAsymmetricKeyId(), cipherText, true);
  }

  /**
   * When useSkToDecryptData is true, the server's plaintext is taken as Base64 of data
   * GCM-encrypted under the secret key; it is decrypted locally and re-encoded to Base64.
   * Otherwise the server's plaintext string is returned untouched.
   */
  @Override
  public String asymmetricDecrypt(String keyId,
                                  String cipherText,
                                  boolean useSkToDecryptData) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        AsymmetricDecryptRequest asymmetricDecryptRequest = new AsymmetricDecryptRequest();
        asymmetricDecryptRequest.algorithm = Algorithm.SM2DSA;
        asymmetricDecryptRequest.setAccessToken(token);
        asymmetricDecryptRequest.setKeyId(keyId);
        asymmetricDecryptRequest.setCiphertextBlob(cipherText);
        AsymmetricDecryptResponse asymmetricDecryptResponse = apiClient.asymmetricDecrypt(
            asymmetricDecryptRequest);
        if (useSkToDecryptData) {
          return Base64.getEncoder()
              .encodeToString(gcmDecryptKey(asymmetricDecryptResponse.getPlaintext()));
        }
        return asymmetricDecryptResponse.getPlaintext();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Versioned variant; it never unwraps the result with the secret key.
   */
  @Override
  public String asymmetricDecrypt(String keyId,
                                  String keyVersionId,
                                  String cipherText) throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        AsymmetricDecryptRequest asymmetricDecryptRequest = new AsymmetricDecryptRequest();
        asymmetricDecryptRequest.algorithm = Algorithm.SM2DSA;
        asymmetricDecryptRequest.setAccessToken(token);
        asymmetricDecryptRequest.setKeyId(keyId);
        asymmetricDecryptRequest.setKeyVersionId(keyVersionId);
        asymmetricDecryptRequest.setCiphertextBlob(cipherText);
        AsymmetricDecryptResponse asymmetricDecryptResponse =
            apiClient.asymmetricDecrypt(asymmetricDecryptRequest);
        return asymmetricDecryptResponse.getPlaintext();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Passes every argument through to the server's encryptByDataKey and returns its ciphertext
   * string; no cryptography runs locally.
   */
  @Override
  public String symmetricEncryptByDataKey(String keyId, String dataId, String plainText,
                                          com.ghca.kms.thrift.api.Mode mode, String cipherKey)
      throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        EncryptByDataKeyRequest encryptByDataKeyRequest = new EncryptByDataKeyRequest();
        encryptByDataKeyRequest.setDataId(dataId);
        encryptByDataKeyRequest.setKeyId(keyId);
        encryptByDataKeyRequest.setPlainText(plainText);
        encryptByDataKeyRequest.setMode(mode);
        encryptByDataKeyRequest.setAccessToken(token);
        encryptByDataKeyRequest.setCipherKey(cipherKey);
        return apiClient.encryptByDataKey(encryptByDataKeyRequest).getCipherText();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Decrypt counterpart of symmetricEncryptByDataKey; unlike the encrypt side, no key id is set on
   * the request.
   */
  @Override
  public String symmetricDecryptByDataKey(String dataId, String cipherText,
                                          com.ghca.kms.thrift.api.Mode mode, String cipherKey)
      throws TException {
    String token = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        DecryptByDataKeyRequest decryptByDataKeyRequest = new DecryptByDataKeyRequest();
        decryptByDataKeyRequest.setDataId(dataId);
        decryptByDataKeyRequest.setMode(mode);
        decryptByDataKeyRequest.setAccessToken(token);
        decryptByDataKeyRequest.setCipherText(cipherText);
        decryptByDataKeyRequest.setCipherKey(cipherKey);

        return apiClient.decryptByDataKey(decryptByDataKeyRequest).getPlainText();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Computes an HMAC on the server. A null keyId falls back to the CBC key id and a null algorithm
   * to SM3. The plaintext travels as Base64, and the result comes back as raw bytes.
   */
  @Override
  public byte[] hmac(String keyId, byte[] plaintext, DigestAlgorithm digestAlgorithm)
      throws TException {

    if (keyId == null) {
      keyId = kmsClientConfig.getCbcKeyId();
    }

    if (digestAlgorithm == null) {
      digestAlgorithm = DigestAlgorithm.SM3;
    }

    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        HmacRequest hmacRequest = new HmacRequest();
        hmacRequest.setAccessToken(accessToken);
        hmacRequest.setKeyId(keyId);
        hmacRequest.setPlaintext(Base64.getEncoder().encodeToString(plaintext));
        hmacRequest.setDigestAlgorithm(digestAlgorithm);

        HmacResponse hmacResponse = apiClient.hmac(hmacRequest);
        return hmacResponse.getHmactextBlob();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Both the message and the expected HMAC are Base64-encoded, with the same null defaults as
   * hmac; returns the server's boolean result.
   */
  @Override
  public boolean hmacVerify(String keyId, byte[] plaintext, byte[] hmactext,
                            DigestAlgorithm digestAlgorithm)
      throws TException {

    if (keyId == null) {
      keyId = kmsClientConfig.getCbcKeyId();
    }

    if (digestAlgorithm == null) {
      digestAlgorithm = DigestAlgorithm.SM3;
    }

    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        HmacVerifyRequest hmacVerifyRequest = new HmacVerifyRequest();
        hmacVerifyRequest.setAccessToken(accessToken);
        hmacVerifyRequest.setKeyId(keyId);
        hmacVerifyRequest.setPlaintext(Base64.getEncoder().encodeToString(plaintext));
        hmacVerifyRequest.setHmactext(Base64.getEncoder().encodeToString(hmactext));
        hmacVerifyRequest.setDigestAlgorithm(digestAlgorithm);

        HmacVerifyResponse hmacVerifyResponse = apiClient.hmacVerify(hmacVerifyRequest);
        return hmacVerifyResponse.isResult();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Returns the exported key bytes exactly as the server gives them.
   */
  @Override
  public byte[] exportSymmetricKey(String keyId) throws TException {
    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        ExportSymmetricKeyRequest exportSymmetricKeyRequest = new ExportSymmetricKeyRequest();
        exportSymmetricKeyRequest.setAccessToken(accessToken);
        exportSymmetricKeyRequest.setExportKeyId(keyId);
        exportSymmetricKeyRequest.setProtectionKeyId("");

        ExportSymmetricKeyResponse exportSymmetricKeyResponse =
            apiClient.exportSymmetricKey(exportSymmetricKeyRequest);
        return exportSymmetricKeyResponse.getExportKey();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Sends a fixed ping request with no token, so it never triggers a token fetch; an unreachable
   * or failing server surfaces as TException.
   */
  @Override
  public void ping() throws TException {
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        PingRequest pingRequest = new PingRequest("ping");
        apiClient.ping(pingRequest);
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Derives byteLength bytes from keyId, or from the CBC key id when keyId is null, using the
   * given algorithm and salt. deriveAlgorithm gets no default. The salt is sent as raw bytes
   * rather than Base64.
   */
  @Override
  public byte[] deriveKey(String keyId, DeriveAlgorithm deriveAlgorithm, int byteLength, byte[] salt)
      throws TException {

    if (keyId == null) {
      keyId = kmsClientConfig.getCbcKeyId();
    }

    String accessToken = getToken();
    final KmsApi.Client apiClient = getKmsApiClient();
    synchronized (apiClient) {
      try {
        DeriveKeyRequest deriveKeyRequest = new DeriveKeyRequest();
        deriveKeyRequest.setAccessToken(accessToken);
        deriveKeyRequest.setKeyId(keyId);
        deriveKeyRequest.setAlgorithm(deriveAlgorithm);
        deriveKeyRequest.setByteLength(byteLength);
        deriveKeyRequest.setSalt(salt);

        DeriveKeyResponse deriveKeyResponse = apiClient.deriveKey(deriveKeyRequest);
        return deriveKeyResponse.getKey();
      } finally {
        returnKmsApiClient(apiClient);
      }
    }
  }

  /**
   * Rejects a digest whose length does not fit digestType: 32 bytes for SM3 and SHA256, 28 for
   * SHA224, 48 for SHA384, 20 for SHA1 and 64 for SHA512. Any other type throws an
   * unsupported-algorithm RuntimeException. A null digestType throws NullPointerException at the
   * switch, and so does null data when its length is read.
   */
  public static void check(byte[] data, DigestType digestType) {
    boolean ok;
    switch (digestType) {
      case SM3:
      case SHA256:
        ok = data.length == 32;
        break;
      case SHA224:
        ok = data.length == 28;
        break;
      case SHA384:
        ok = data.length == 48;
        break;
      case SHA1:
        ok = data.length == 20;
        break;
      case SHA512:
        ok = data.length == 64;
        break;
      default:
        throw new RuntimeException("不支持的哈希算法");
    }
    if (!ok) {
      throw new RuntimeException("哈希值长度不正确！");
    }
  }

  /**
   * Strips PKCS#7 padding by taking the last byte as the pad count: 16 bytes ending in 0x04 give
   * 12 bytes. Null returns null, and an empty array throws ArrayIndexOutOfBoundsException. A count
   * larger than the array throws NegativeArraySizeException. A last byte of 0x80 or more is
   * negative as a Java byte, so the copy length exceeds the source and arraycopy throws.
   */
  public static byte[] pkcs7cutting(byte[] srcData) {
    if (srcData == null) {
      return null;
    }
    int padding = srcData[srcData.length - 1];
    byte[] dest = new byte[srcData.length - padding];
    System.arraycopy(srcData, 0, dest, 0, srcData.length - padding);
    return dest;
  }

  /**
   * Left to subclasses; unlike the protected getKmsApiClient, it is public as part of the
   * KmsClient interface.
   */
  @Override
  public abstract KmsApi.Client getApiClient() throws TException;
}
