/*
 * Tests KmsUtil, KmsGm and CompressUtil jobs that need no server: SM3 hashing, symmetric and
 * asymmetric round trips, local random sources, PKCS7 padding, signature checks, and the packing
 * of a CMK id with an IV.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ghca.kms.thrift.api.DigestAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** The jobs that need no KMS server. */
public class LocalCryptoTest {

    private static final byte[] DATA = "hello kms".getBytes(StandardCharsets.UTF_8);

    @Test
    public void hashIsSm3AndRefusesOtherAlgorithms() throws Exception {
        // The expected value is the SM3 digest of the three bytes "abc".
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(KmsUtil.hash("abc".getBytes(), DigestAlgorithm.SM3)));
        assertThrows(KmsSdkException.class, () -> KmsUtil.hash(DATA, DigestAlgorithm.SHA256));
    }

    @Test
    public void symmetricRoundTripNeedsTheKey() throws Exception {
        byte[] key = KmsUtil.generateRandom(16, RandomSource.LOCAL_SECURE_RANDOM);
        // A 16-byte key and a 12-byte IV, drawn from both local random sources.
        byte[] iv = KmsUtil.generateRandom(12, RandomSource.LOCAL_RANDOM);
        byte[] cipher = KmsUtil.symmEncrypt(key, iv, DATA);
        assertArrayEquals(DATA, KmsUtil.symmDecrypt(key, iv, cipher));
        byte[] otherKey = KmsUtil.generateRandom(16, RandomSource.LOCAL_RANDOM);
        // Decrypting with another key must throw, not return wrong plaintext.
        assertThrows(KmsSdkException.class, () -> KmsUtil.symmDecrypt(otherKey, iv, cipher));
    }

    @Test
    public void asymmetricRoundTripWithLocalKeyPair() {
        KeyPair keyPair = KmsUtil.generateAsymmKeyPair(256);
        byte[] cipher = KmsUtil.asymmEncrypt(keyPair.getPublic(), DATA);
        // Encrypting twice must give different ciphertexts, so encryption is randomized.
        assertFalse(Arrays.equals(cipher, KmsUtil.asymmEncrypt(keyPair.getPublic(), DATA)));
        assertArrayEquals(DATA, KmsUtil.asymmDecrypt(keyPair.getPrivate(), cipher));
    }

    @Test
    public void localRandomSourcesGiveFreshBytes() throws Exception {
        for (RandomSource source : new RandomSource[] {RandomSource.LOCAL_RANDOM, RandomSource.LOCAL_SECURE_RANDOM}) {
            byte[] first = KmsUtil.generateRandom(32, source);
            assertEquals(32, first.length);
            assertFalse(Arrays.equals(first, KmsUtil.generateRandom(32, source)));
        }
    }

    @Test
    public void pkcs7PaddingAlwaysAddsOneToSixteenBytes() {
        byte[] padded = KmsUtil.pkcs7Padding(new byte[20]);
        assertEquals(32, padded.length);
        // 20 bytes pad up to 32, and each pad byte holds 32 - 20 = 12.
        assertEquals(12, padded[31]);
        byte[] full = KmsUtil.pkcs7Padding(new byte[16]);
        assertEquals(32, full.length);
        // An input that is already a whole block still gains a full block of 16, so padding is
        // never empty and cutting can always read the last byte.
        assertEquals(16, full[31]);
        assertArrayEquals(new byte[20], AbstractKmsClient.pkcs7cutting(padded));
    }

    @Test
    public void signatureVerifiesOnlyItsDigest() throws Exception {
        byte[] digest = KmsUtil.hash(DATA, DigestAlgorithm.SM3);
        byte[] signed = KmsUtil.sign(digest);
        assertTrue(KmsUtil.verifySign(digest, signed));
        byte[] changed = digest.clone();
        changed[0] ^= 1;
        assertFalse(KmsUtil.verifySign(changed, signed));

        KeyPair other = KmsGm.generateSm2KeyPair();
        byte[] otherSignature = KmsGm.sign(other.getPrivate(), digest);
        // Another key's signature followed by the first SIGN_PUBLIC_KEY_LEN bytes of that key's
        // encoding; verification of this digest must still fail.
        byte[] otherSigned = Arrays.copyOf(otherSignature, otherSignature.length + KmsGm.SIGN_PUBLIC_KEY_LEN);
        System.arraycopy(other.getPublic().getEncoded(), 0, otherSigned, otherSignature.length, KmsGm.SIGN_PUBLIC_KEY_LEN);
        assertFalse(KmsUtil.verifySign(digest, otherSigned));
    }

    @Test
    public void compressUtilReadsBothLayouts() {
        String cmkId = UUID.randomUUID().toString();
        // Padding an empty array gives one block of sixteen 16s, used here as a non-zero IV.
        byte[] iv = KmsUtil.pkcs7Padding(new byte[0]);
        byte[] packed = CompressUtil.compressCmkIdAndIv(cmkId.getBytes(), iv);
        // The id and IV together pack into exactly KmsGm.ID_LEN bytes.
        assertEquals(KmsGm.ID_LEN, packed.length);
        CompressUtil.CmkIdAndIv read = CompressUtil.uncompressCmkIdAndIv(packed);
        assertEquals(cmkId, new String(read.getCmkId()));
        assertArrayEquals(iv, read.getIv());

        // Raw id bytes also read back as that id, with an all-zero IV.
        CompressUtil.CmkIdAndIv plain = CompressUtil.uncompressCmkIdAndIv(cmkId.getBytes());
        assertEquals(cmkId, new String(plain.getCmkId()));
        assertArrayEquals(new byte[16], plain.getIv());
        // The packed form differs from the plain id text.
        assertNotEquals(cmkId, new String(packed));
    }
}
