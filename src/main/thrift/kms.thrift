namespace java com.ghca.kms.thrift.api

enum KeySpec { SM4, EC_SM2 }
enum KeyUsage { ENCRYPT_DECRYPT, SIGN_VERIFY }
enum Origin { KMS }
enum ProtectionLevel { SOFTWARE, HSM }
enum Algorithm { SM2DSA }
enum DigestType { SM3, SHA1, SHA224, SHA256, SHA384, SHA512 }
enum DigestAlgorithm { SM3, SHA256 }
enum DeriveAlgorithm { SHA256 }
enum Mode { CBC, GCM }

struct KeyMetadata {
  1: string keyId,
  2: string arn
}

struct ChallengeRequest { 1: string accessKey }
struct ChallengeResponse { 1: string challengeCode }
struct ChallengeTokenRequest {
  1: string accessKey,
  2: string encryptedChallenge
}
struct ChallengeTokenResponse { 1: string accessToken }
struct TokenRequest {
  1: string accesskey,
  2: string random,
  3: string dateTime,
  4: string secretKey
}
struct TokenResponse { 1: string accessToken }

struct EncryptRequest { 1: string accessToken, 2: string keyId, 3: string plaintext }
struct EncryptResponse { 1: string keyId, 2: string ciphertextBlob }
struct DecryptRequest { 1: string accessToken, 2: string keyId, 3: string ciphertextBlob }
struct DecryptResponse { 1: string keyId, 2: string plaintext }

struct GenerateRandomRequest { 1: string accessToken, 2: i32 byteLength }
struct GenerateRandomResponse { 1: binary random }

struct CreateKeyRequest {
  1: string accessToken,
  2: string description,
  3: KeySpec keySpec,
  4: KeyUsage keyUsage,
  5: Origin origin,
  6: ProtectionLevel protectionLevel,
  7: bool enableAutomaticRotation
}
struct CreateKeyResponse { 1: KeyMetadata keyMetadata }
struct DescribeKeyRequest { 1: string accessToken, 2: string keyId }
struct DescribeKeyResponse { 1: KeyMetadata keyMetadata }
struct DeleteKeyRequest { 1: string accessToken, 2: string keyId }
struct GetPublicKeyRequest { 1: string accessToken, 2: string keyId, 3: string keyVersionId }
struct GetPublicKeyResponse { 1: string keyId, 2: string publicKey }

struct GenerateDataKeyRequest {
  1: string accessToken,
  2: string keyId,
  3: KeySpec keySpec,
  4: i32 numberOfBytes
}
struct GenerateDataKeyResponse {
  1: string keyId,
  2: string dataKeyId,
  3: string ciphertextBlob,
  4: string plaintext
}
struct GetDataKeyRequest { 1: string accessToken, 2: string dataKeyId }
struct GetDataKeyResponse { 1: string key }

struct AsymmetricSignRequest {
  1: string accessToken,
  2: string keyId,
  3: string keyVersionId,
  4: Algorithm algorithm,
  5: string digest
}
struct AsymmetricSignResponse { 1: string value }
struct AsymmetricVerifyRequest {
  1: string accessToken,
  2: string keyId,
  3: string keyVersionId,
  4: Algorithm algorithm,
  5: string digest,
  6: string value
}
struct AsymmetricVerifyResponse { 1: string value }
struct SignWithHashedRequest {
  1: string accessToken,
  2: string keyId,
  3: string digest,
  4: DigestType digestType
}
struct SignWithHashedResponse { 1: string value }
struct VerifyWithHashedRequest {
  1: string accessToken,
  2: string keyId,
  3: string digest,
  4: DigestType digestType,
  5: string sign
}
struct VerifyWithHashedResponse { 1: string value }

struct GenerateKeyPairRequest { 1: string accessToken, 2: KeySpec keySpec }
struct GenerateKeyPairResponse { 1: string publicKey, 2: string plainPrivateKey }

struct AsymmetricEncryptRequest {
  1: string accessToken,
  2: string keyId,
  3: string keyVersionId,
  4: Algorithm algorithm,
  5: string plaintext
}
struct AsymmetricEncryptResponse { 1: string ciphertextBlob }
struct AsymmetricDecryptRequest {
  1: string accessToken,
  2: string keyId,
  3: string keyVersionId,
  4: Algorithm algorithm,
  5: string ciphertextBlob
}
struct AsymmetricDecryptResponse { 1: string plaintext }

struct EncryptByDataKeyRequest {
  1: string accessToken,
  2: string keyId,
  3: string dataId,
  4: string plainText,
  5: Mode mode,
  6: string cipherKey
}
struct EncryptByDataKeyResponse { 1: string cipherText }
struct DecryptByDataKeyRequest {
  1: string accessToken,
  2: string dataId,
  3: string cipherText,
  4: Mode mode,
  5: string cipherKey
}
struct DecryptByDataKeyResponse { 1: string plainText }

struct HmacRequest {
  1: string accessToken,
  2: string keyId,
  3: string plaintext,
  4: DigestAlgorithm digestAlgorithm
}
struct HmacResponse { 1: binary hmactextBlob }
struct HmacVerifyRequest {
  1: string accessToken,
  2: string keyId,
  3: string plaintext,
  4: string hmactext,
  5: DigestAlgorithm digestAlgorithm
}
struct HmacVerifyResponse { 1: bool result }

struct ExportSymmetricKeyRequest {
  1: string accessToken,
  2: string exportKeyId,
  3: string protectionKeyId
}
struct ExportSymmetricKeyResponse { 1: binary exportKey }

struct DeriveKeyRequest {
  1: string accessToken,
  2: string keyId,
  3: DeriveAlgorithm algorithm,
  4: i32 byteLength,
  5: binary salt
}
struct DeriveKeyResponse { 1: binary key }

struct PingRequest { 1: string message }

service KmsApi {
  ChallengeResponse getChallenge(1: ChallengeRequest request),
  ChallengeTokenResponse getChallengeToken(1: ChallengeTokenRequest request),
  TokenResponse getToken(1: TokenRequest request),
  EncryptResponse encrypt(1: EncryptRequest request),
  DecryptResponse decrypt(1: DecryptRequest request),
  GenerateRandomResponse generateRandom(1: GenerateRandomRequest request),
  CreateKeyResponse createKey(1: CreateKeyRequest request),
  DescribeKeyResponse describeKey(1: DescribeKeyRequest request),
  void deleteKey(1: DeleteKeyRequest request),
  GetPublicKeyResponse getPublicKey(1: GetPublicKeyRequest request),
  GenerateDataKeyResponse generateDataKey(1: GenerateDataKeyRequest request),
  GetDataKeyResponse getDataKey(1: GetDataKeyRequest request),
  AsymmetricSignResponse asymmetricSign(1: AsymmetricSignRequest request),
  AsymmetricVerifyResponse asymmetricVerify(1: AsymmetricVerifyRequest request),
  SignWithHashedResponse signWithHash(1: SignWithHashedRequest request),
  VerifyWithHashedResponse verifyWithHash(1: VerifyWithHashedRequest request),
  GenerateKeyPairResponse generateKeyPair(1: GenerateKeyPairRequest request),
  AsymmetricEncryptResponse asymmetricEncrypt(1: AsymmetricEncryptRequest request),
  AsymmetricDecryptResponse asymmetricDecrypt(1: AsymmetricDecryptRequest request),
  EncryptByDataKeyResponse encryptByDataKey(1: EncryptByDataKeyRequest request),
  DecryptByDataKeyResponse decryptByDataKey(1: DecryptByDataKeyRequest request),
  HmacResponse hmac(1: HmacRequest request),
  HmacVerifyResponse hmacVerify(1: HmacVerifyRequest request),
  ExportSymmetricKeyResponse exportSymmetricKey(1: ExportSymmetricKeyRequest request),
  DeriveKeyResponse deriveKey(1: DeriveKeyRequest request),
  string ping(1: PingRequest request)
}
