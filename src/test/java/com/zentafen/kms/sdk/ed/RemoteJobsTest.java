package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ghca.kms.thrift.api.DigestAlgorithm;
import com.ghca.kms.thrift.api.KeySpec;
import com.zentafen.kms.sdk.ed.vo.EccCipher;
import com.zentafen.kms.stub.KmsStubHandler;
import com.zentafen.kms.stub.KmsStubServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every remote job, through KmsUtil or the client of ClientBuilder, over framed TCP. */
public class RemoteJobsTest {

    private static final byte[] DATA = "remote kms data".getBytes(StandardCharsets.UTF_8);
    private static KmsStubHandler handler;
    private static KmsStubServer server;

    @BeforeClass
    public static void start() throws Exception {
        handler = KmsTestSupport.handler();
        server = KmsTestSupport.startTcp(handler);
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @After
    public void wrapOn() {
        handler.setWrap(true);
    }

    @Test
    public void encryptAndDecryptOnTheServer() throws Exception {
        byte[] byKeyId = KmsUtil.encrypt(KmsTestSupport.CRT_KEY, DATA);
        assertArrayEquals(DATA, KmsUtil.decrypt(KmsTestSupport.CRT_KEY, byKeyId));
        byte[] byDefaultKey = KmsUtil.encrypt(DATA);
        assertArrayEquals(DATA, KmsUtil.decrypt(byDefaultKey));
        // Data encrypted under the default key must not decrypt when CRT_KEY is named.
        assertThrows(KmsSdkException.class, () -> KmsUtil.decrypt(KmsTestSupport.CRT_KEY, byDefaultKey));

        handler.setWrap(false);
        // With wrap off, decryptNoSK must still recover data encrypted while wrap was on.
        assertArrayEquals(DATA, KmsUtil.decryptNoSK(byDefaultKey));
    }

    @Test
    public void sm2KeysAreCreatedDescribedAndDestroyed() throws Exception {
        String forSign = KmsUtil.generateSm2ForSign();
        PublicKey publicKey = KmsUtil.getSm2PublicKey(forSign);
        // The Base64 of the parsed public key's encoding must equal the string getPublicKey
        // returns for a null version.
        assertEquals(Base64.getEncoder().encodeToString(publicKey.getEncoded()),
                KmsUtil.getPublicKey(forSign, null));

        String forVerify = KmsUtil.createKeyForSignVerify();
        // The description must end with the key id.
        assertTrue(KmsUtil.describeKey(forVerify).endsWith(forVerify));
        KmsUtil.destroyKey(forVerify);
        // After destroyKey, describing or signing with that id must fail.
        assertThrows(KmsSdkException.class, () -> KmsUtil.describeKey(forVerify));
        assertThrows(KmsSdkException.class, () -> KmsUtil.sm2SignWithPlain(forVerify, null, DATA));
    }

    @Test
    public void sm2SignaturesOnTheServer() throws Exception {
        String keyId = KmsUtil.generateSm2ForSign();
        // One extra byte appended, so verification must fail.
        byte[] changed = Arrays.copyOf(DATA, DATA.length + 1);

        String sign = KmsUtil.sm2SignWithPlain(keyId, null, DATA);
        assertTrue(KmsUtil.sm2VerifyWithPlain(keyId, null, DATA, sign));
        assertFalse(KmsUtil.sm2VerifyWithPlain(keyId, null, changed, sign));

        // An SM3 digest, 32 bytes, for the digest variants.
        byte[] digest = KmsUtil.hash(DATA, DigestAlgorithm.SM3);
        String digestSign = KmsUtil.sm2SignWithDigest(keyId, digest);
        assertTrue(KmsUtil.sm2VerifyWithDigest(keyId, digest, digestSign));
        assertFalse(KmsUtil.sm2VerifyWithDigest(keyId, KmsUtil.hash(changed, DigestAlgorithm.SM3), digestSign));

        int served = server.getServed().size();
        // A 31-byte digest must be refused before any request is sent, since the served log must
        // not grow.
        assertThrows(KmsSdkException.class, () -> KmsUtil.sm2SignWithDigest(keyId, Arrays.copyOf(digest, 31)));
        assertEquals(served, server.getServed().size());
    }

    @Test
    public void dataKeysAndRandomFromTheServer() throws Exception {
        DataKey symmKey = KmsUtil.generateSymmKey(16);
        assertEquals(16, symmKey.getPlainKey().length);
        // A 16-byte plain key comes with a 32-byte encrypted form under the default CBC key.
        assertEquals(32, symmKey.getCipherKey().length);
        assertEquals(KmsTestSupport.CBC_KEY, symmKey.getCmkId());
        // Fetching by data key id must return the same plain key.
        assertArrayEquals(symmKey.getPlainKey(), KmsUtil.getDataKey(symmKey.getDataKeyId()).getPlainKey());

        assertEquals(24, KmsUtil.generateDataKey(24).getPlainKey().length);
        int served = server.getServed().size();
        assertEquals(8, KmsUtil.generateRandom(8, RandomSource.KMS).length);
        // Only calls after the snapshot are checked, so generateRandom must reach the server for
        // the KMS source.
        assertTrue(server.getServed().subList(served, server.getServed().size()).contains("generateRandom"));
    }

    @Test
    public void asymmetricEncryptionOnTheServer() throws Exception {
        byte[] cipher = KmsUtil.asymmEncrypt(KmsTestSupport.SM2_KEY, DATA);
        assertArrayEquals(DATA, KmsUtil.asymmDecrypt(KmsTestSupport.SM2_KEY, cipher));

        // Encrypted with key version "1"; the decryption then runs with wrap off.
        byte[] versioned = KmsUtil.asymmEncrypt(KmsTestSupport.SM2_KEY, "1", DATA);
        handler.setWrap(false);
        assertArrayEquals(DATA, KmsUtil.asymmDecrypt(KmsTestSupport.SM2_KEY, "1", versioned));
    }

    @Test
    public void hmacDeriveExportAndPing() throws Exception {
        byte[] hmac = KmsUtil.hmacOnKms(null, DATA, DigestAlgorithm.SM3);
        // An HMAC made with a null key id and SM3 must verify under CBC_KEY with a null algorithm,
        // so these nulls select those defaults.
        assertTrue(KmsUtil.hmacVerifyOnKms(KmsTestSupport.CBC_KEY, DATA, hmac, null));
        // Truncated data must fail.
        assertFalse(KmsUtil.hmacVerifyOnKms(null, Arrays.copyOf(DATA, 3), hmac, DigestAlgorithm.SM3));

        byte[] salt = {1, 2, 3};
        byte[] derived = KmsUtil.deriveKey(KmsTestSupport.CBC_KEY, null, 32, salt);
        assertEquals(32, derived.length);
        // CBC_KEY and null must derive the same key, and another salt must derive a different one.
        assertArrayEquals(derived, KmsUtil.deriveKey(null, null, 32, salt));
        assertFalse(Arrays.equals(derived, KmsUtil.deriveKey(null, null, 32, new byte[] {4})));

        EccCipher exported = KmsUtil.exportSymmetricKey(KmsTestSupport.CBC_KEY);
        // Exported key parts: 32-byte coordinates and hash, and a 16-byte cipher whose length is
        // also recorded.
        assertEquals(32, exported.getX().length);
        assertEquals(32, exported.getY().length);
        assertEquals(32, exported.getM().length);
        assertEquals(16, exported.getC().length);
        assertEquals(16, exported.getClength());

        // Must complete without throwing.
        KmsUtil.ping();
    }

    @Test
    public void clientKeyPairAndDefaultAsymmetricKey() throws Exception {
        KmsClient client = ClientBuilder.getInstance();
        DataKeyPair pair = client.generateKeyPair(KeySpec.EC_SM2);
        // The public key must parse from Base64 with KmsGm.getPublicKey, and the private key as
        // PKCS8 EC through the BouncyCastle provider.
        assertNotNull(KmsGm.getPublicKey(Base64.getDecoder().decode(pair.getPublicKey())));
        assertNotNull(KeyFactory.getInstance("EC", "BC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pair.getPrivateKey()))));

        String plain = Base64.getEncoder().encodeToString(DATA);
        // asymmetricEncrypt and asymmetricDecrypt take and return Base64 text, with no key id
        // given.
        assertEquals(plain, client.asymmetricDecrypt(client.asymmetricEncrypt(plain)));
    }
}
