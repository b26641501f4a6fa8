package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ghca.kms.thrift.api.DigestAlgorithm;
import com.zentafen.kms.stub.KmsStubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Local cryptography with data keys from the KMS. */
public class EnvelopeJobsTest {

    /**
     * 36 bytes, so the block modes must handle more than one 16-byte block and a partial last
     * block.
     */
    private static final byte[] DATA = "envelope data, longer than one block".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static KmsStubServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        server = KmsTestSupport.startTcp(KmsTestSupport.handler());
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cbcAndGcmRoundTrips() throws Exception {
        for (Mode mode : new Mode[] {Mode.CBC, Mode.GCM}) {
            byte[] cipher = KmsUtil.encrypt(DATA, mode, null);
            assertArrayEquals(DATA, KmsUtil.decrypt(cipher, mode, null));
            assertArrayEquals(DATA, KmsUtil.decrypt(KmsUtil.encrypt(DATA, mode), mode));
            // Two encryptions of the same data must differ, so each call brings fresh randomness
            // rather than a fixed IV.
            assertFalse(Arrays.equals(cipher, KmsUtil.encrypt(DATA, mode, null)));
        }
        // Ciphertext from the older encrypt entry points must still decrypt with the current
        // mode-based decrypt.
        assertArrayEquals(DATA, KmsUtil.decrypt(KmsGm.encryptBySm4Old(DATA), Mode.CBC));
        assertArrayEquals(DATA, KmsUtil.decrypt(KmsGcm.encryptOld(DATA), Mode.GCM));
        assertFalse(Arrays.equals(KmsGcm.encryptOld(DATA), KmsGcm.encryptOld(DATA)));
        for (Mode mode : new Mode[] {Mode.PHONE, Mode.PASSWORD}) {
            assertThrows(KmsSdkException.class, () -> KmsUtil.encrypt(DATA, mode, null));
            assertThrows(KmsSdkException.class, () -> KmsUtil.decrypt(DATA, mode, null));
        }
    }

    @Test
    public void ctrNeedsUnsafeModeAndCfbConverts() throws Exception {
        assertThrows(KmsSdkException.class, () -> KmsUtil.encrypt(DATA, Mode.CTR, IV));
        // The unsafe-mode flag is global, so finally resets it and other tests keep the default
        // refusal.
        KmsClientConfig.setAllowUnsafeMode(true);
        try {
            byte[] ctr = KmsUtil.encrypt(DATA, Mode.CTR, IV);
            // With a caller IV the CTR output has exactly the data length and carries nothing
            // beyond the encrypted bytes.
            assertEquals(DATA.length, ctr.length);
            assertArrayEquals(DATA, KmsUtil.decrypt(ctr, Mode.CTR, IV));

            byte[] withNewIv = KmsUtil.convertCtrCipher2CtrWithIv(KmsUtil.encrypt(DATA, Mode.CTR, null), IV);
            // Conversion must give, byte for byte, what encrypting with this IV gives, so both
            // encryptions used the same key.
            assertArrayEquals(ctr, withNewIv);

            byte[] cfb = KmsUtil.encrypt(DATA, Mode.CFB, IV);
            assertEquals(DATA.length, cfb.length);
            assertNotEquals(Arrays.toString(ctr), Arrays.toString(cfb));
            assertArrayEquals(DATA, KmsUtil.decrypt(cfb, Mode.CFB, IV));

            byte[] converted = KmsUtil.convertCtrCipher2Cfb(ctr, IV);
            // Only the leading bytes are compared because the converted output may be longer, and
            // decrypting it with a null IV requires it to carry what CFB decryption needs beyond
            // the cipher.
            assertArrayEquals(cfb, Arrays.copyOf(converted, cfb.length));
            assertArrayEquals(DATA, KmsUtil.decrypt(converted, Mode.CFB, null));
        } finally {
            KmsClientConfig.setAllowUnsafeMode(false);
        }
    }

    @Test
    public void hmacsVerifyOnlyTheirData() throws Exception {
        // Drops the last byte, so each HMAC check must fail on a one-byte change.
        byte[] changed = Arrays.copyOf(DATA, DATA.length - 1);
        byte[] hmac = KmsUtil.hMac(DATA, DigestAlgorithm.SM3);
        assertTrue(KmsUtil.verifyHMac(DATA, hmac, DigestAlgorithm.SM3));
        assertFalse(KmsUtil.verifyHMac(changed, hmac, DigestAlgorithm.SM3));
        // Only SM3 is accepted for local HMACs.
        assertThrows(KmsSdkException.class, () -> KmsUtil.hMac(DATA, DigestAlgorithm.SHA256));
        assertThrows(KmsSdkException.class, () -> KmsUtil.verifyHMac(DATA, hmac, DigestAlgorithm.SHA256));

        byte[] sm3 = KmsUtil.hmacSm3(DATA);
        assertTrue(KmsUtil.verifyHmacSm3(DATA, sm3));
        assertFalse(KmsUtil.verifyHmacSm3(changed, sm3));
    }

    @Test
    public void fpeKeepsTheFormat() throws Exception {
        String password = "P@ssw0rd with spaces~";
        String passwordCipher = KmsUtil.encryptWithFpe(password, Mode.PASSWORD);
        assertEquals(password.length(), passwordCipher.length());
        assertNotEquals(password, passwordCipher);
        // The password cipher keeps its length and stays within printable ASCII, 32 to 126.
        assertTrue(passwordCipher.chars().allMatch(c -> c >= 32 && c < 127));
        assertEquals(password, KmsUtil.decryptWithFpe(passwordCipher, Mode.PASSWORD));

        String phone = "13812345678";
        String phoneCipher = KmsUtil.encryptWithFpe(phone, Mode.PHONE);
        // The phone cipher stays eleven decimal digits.
        assertTrue(phoneCipher.matches("[0-9]{11}"));
        assertNotEquals(phone, phoneCipher);
        assertEquals(phone, KmsUtil.decryptWithFpe(phoneCipher, Mode.PHONE));

        assertThrows(KmsSdkException.class, () -> KmsUtil.encryptWithFpe(phone, Mode.CBC));
        assertThrows(KmsSdkException.class, () -> KmsUtil.decryptWithFpe(phone, Mode.GCM));
    }

    @Test
    public void fileRoundTripOverSeveralReads() throws Exception {
        // 4 MiB plus 1000 bytes, that is 4,195,304 bytes, a size the test expects to take several
        // reads.
        byte[] content = new byte[(4 << 20) + 1000];
        new Random(7).nextBytes(content);
        File plain = folder.newFile("plain.bin");
        Files.write(plain.toPath(), content);

        // The output is a bare name, and the encrypted file is then found in the input's folder,
        // so outputs are resolved beside the input.
        KmsUtil.encryptFile(plain.getPath(), "plain.bin.enc");
        File encrypted = new File(folder.getRoot(), "plain.bin.enc");
        // Encryption adds exactly 16 bytes to the whole file, here 4,195,320 bytes in all.
        assertEquals(content.length + 16, encrypted.length());
        KmsUtil.decryptFile(encrypted.getPath(), "plain.bin.dec");
        assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), "plain.bin.dec").toPath()));

        // A blank output name is refused, and so is decrypting onto the input's own name.
        assertThrows(KmsSdkException.class, () -> KmsUtil.encryptFile(plain.getPath(), " "));
        assertThrows(KmsSdkException.class, () -> KmsUtil.decryptFile(encrypted.getPath(), "plain.bin.enc"));
    }

    @Test
    public void fileGivenByBareNameIsWrittenBesideIt() throws Exception {
        // Bare names resolve against the working directory, and the finally block deletes all
        // three so a run leaves nothing behind.
        File[] files = {new File("bare-name.txt"), new File("bare-name.enc"), new File("bare-name.dec")};
        try {
            Files.write(files[0].toPath(), DATA);
            KmsUtil.encryptFile(files[0].getPath(), files[1].getPath());
            KmsUtil.decryptFile(files[1].getPath(), files[2].getPath());
            assertArrayEquals(DATA, Files.readAllBytes(files[2].toPath()));
        } finally {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Test
    public void dataKeyNotCachedIsDecryptedOnTheServer() throws Exception {
        DataKey other = KmsUtil.generateSymmKey(16);
        byte[] cipher = KmsGm.sm4EncryptPkcs7Padding(other.getPlainKey(), DATA);
        // Layout built by hand: the cipher, then 32 bytes of the encrypted data key, then the 36
        // bytes of the CMK id, 68 bytes after the cipher in all.
        byte[] layout = new byte[cipher.length + 32 + 36];
        System.arraycopy(cipher, 0, layout, 0, cipher.length);
        System.arraycopy(other.getCipherKey(), 0, layout, cipher.length, 32);
        System.arraycopy(other.getCmkId().getBytes(), 0, layout, cipher.length + 32, 36);

        // Snapshot of the log so that only calls made by this decrypt are examined; the freshly
        // made data key must be decrypted remotely.
        int served = server.getServed().size();
        assertArrayEquals(DATA, KmsUtil.decrypt(layout, Mode.CBC, null));
        assertTrue(server.getServed().subList(served, server.getServed().size()).contains("decrypt"));
    }
}
