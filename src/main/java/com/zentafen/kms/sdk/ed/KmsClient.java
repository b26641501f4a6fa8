/*
 * Lists the server calls that the SDK's clients make; each one may throw TException when the
 * server or the transport fails. ThriftKmsClient carries them out through AbstractKmsClient,
 * borrowing a pooled connection for each use. Key material comes back as DataKey or DataKeyPair,
 * signatures and ciphertexts mostly as strings.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.DeriveAlgorithm;
import com.ghca.kms.thrift.api.DigestAlgorithm;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.KeySpec;
import com.ghca.kms.thrift.api.KeyUsage;
import com.ghca.kms.thrift.api.KmsApi;

import java.security.PublicKey;

import org.apache.thrift.TException;

/**
 * The calls a KMS client makes to the server; {@link ClientBuilder#getInstance()} gives the one
 * client of the JVM.
 */
public interface KmsClient {

  /**
   * KmsCtr takes the plain key of the result as its SM4 key for both CTR and CFB.
   */
  DataKey generateCrtKey() throws TException;

  /**
   * KmsCache passes the raw cipher key together with its Base64 text as cipherData.
   */
  DataKey decryptOldDataKey(byte[] cipherKey, String cipherData, String cmkKeyId) throws TException;

  /**
   * KmsCache calls this form once to get the data key it encrypts with, then caches it under its
   * cmk id and cipher key.
   */
  DataKey generateDataKey() throws TException;

  DataKey generateRandom(int length) throws TException;

  String createKeyForSignVerify() throws TException;

  String getPublicKey(String keyId, String keyVersionId) throws TException;

  DataKey generateDataKey(int length) throws TException;

  DataKey generateDataKey(String cmkId, int length) throws TException;

  /**
   * Looks a key up by the id that DataKey.setDataKeyId stores.
   */
  DataKey getDataKey(String dataKeyId) throws TException;

  String describeKey(String keyId) throws TException;

  String getToken() throws TException;

  String generateSm2Keypair(KeyUsage usage) throws TException;

  PublicKey getSm2PublicKey(String keyId) throws TException;

  void destroyKey(String keyId) throws TException;

  String signWithPlain(String keyId, String keyVersionId, byte[] plainText,
                       Algorithm algorithm) throws TException;

  boolean verifyWithPlain(String keyId, String keyVersionId, byte[] plainText,
                          Algorithm algorithm, String signatureBlob)
      throws TException;

  String signWithDigest(String keyId, byte[] digest, DigestType digestType) throws TException;

  boolean verifyWithDigest(String keyId, byte[] digest, DigestType digestType,
                           String signatureBlob) throws TException;

  String encrypt(String keyId, String plainText) throws TException;

  byte[] decrypt(String keyId, String cipherText, boolean useSkToDecryptData) throws TException;

  String encrypt(String plainText) throws TException;

  byte[] decrypt(String cipherText, boolean useSkToDecryptData) throws TException;

  DataKeyPair generateKeyPair(KeySpec spec) throws TException;

  String asymmetricEncrypt(String plainText) throws TException;

  String asymmetricEncrypt(String keyId, String plainText) throws TException;

  String asymmetricEncrypt(String keyId, String keyVersionId, String plainText) throws TException;

  String asymmetricDecrypt(String cipherText) throws TException;

  String asymmetricDecrypt(String keyId, String cipherText, boolean useSkToDecryptData)
      throws TException;

  String asymmetricDecrypt(String keyId, String keyVersionId, String cipherText)
      throws TException;

  String symmetricEncryptByDataKey(String keyId, String dataId, String plainText,
                                   com.ghca.kms.thrift.api.Mode mode, String cipherKey)
      throws TException;

  String symmetricDecryptByDataKey(String dataId, String cipherText,
                                   com.ghca.kms.thrift.api.Mode mode, String cipherKey)
      throws TException;

  byte[] hmac(String keyId, byte[] plaintext, DigestAlgorithm digestAlgorithm) throws TException;

  boolean hmacVerify(String keyId, byte[] plaintext, byte[] hmactext,
                     DigestAlgorithm digestAlgorithm) throws TException;

  byte[] exportSymmetricKey(String keyId) throws TException;

  /**
   * Distinct from the pool's connection check in ClientBuilder, which pings on the exact
   * connection under test.
   */
  void ping() throws TException;

  byte[] deriveKey(String keyId, DeriveAlgorithm deriveAlgorithm, int byteLength, byte[] salt)
      throws TException;

  /**
   * In ThriftKmsClient this borrows a new pooled connection and records it until
   * returnKmsApiClient hands it back.
   */
  KmsApi.Client getApiClient() throws TException;
}
