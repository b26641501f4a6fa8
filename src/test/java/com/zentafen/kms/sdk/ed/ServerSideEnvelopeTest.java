/*
 * Starts one TCP stub server for the whole class, passing kms.local as false and kms.unsafeMode as
 * true. It then checks that data encrypted with GCM, CBC, CTR and the older GCM and SM4 calls
 * decrypts back to DATA, and uses the names of the calls the server served to confirm that the
 * work went through it.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zentafen.kms.stub.KmsStubServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** With local=false the server encrypts and decrypts with the data keys. */
public class ServerSideEnvelopeTest {

    private static final byte[] DATA = "server side envelope".getBytes(StandardCharsets.UTF_8);
    private static KmsStubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = KmsTestSupport.startTcp(KmsTestSupport.handler(), "kms.local", "false",
                "kms.unsafeMode", "true");
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * The served list is never cleared and the server is shared, so counts include calls made by
     * every test that has run so far in this class.
     */
    private static int count(String call) {
        return Collections.frequency(server.getServed(), call);
    }

    @Test
    public void encryptionAndDecryptionGoThroughTheServer() throws Exception {
        List<byte[]> ciphers = Arrays.asList(KmsUtil.encrypt(DATA, Mode.GCM, null),
                KmsGcm.encryptOld(DATA), KmsGm.encryptBySm4Old(DATA));
        assertEquals(3, count("encryptByDataKey"));
        assertArrayEquals(DATA, KmsUtil.decrypt(ciphers.get(0), Mode.GCM, null));
        assertArrayEquals(DATA, KmsUtil.decrypt(ciphers.get(1), Mode.GCM, null));
        assertArrayEquals(DATA, KmsUtil.decrypt(ciphers.get(2), Mode.CBC, null));
        assertArrayEquals(DATA, KmsUtil.decrypt(KmsUtil.encrypt(DATA, Mode.CBC, null), Mode.CBC, null));
        // Three of these are the decrypts of the list and one is the CBC round trip above.
        assertEquals(4, count("decryptByDataKey"));
    }

    @Test
    public void configuredUnsafeModeAllowsCtr() throws Exception {
        byte[] ctr = KmsUtil.encrypt(DATA, Mode.CTR, null);
        assertArrayEquals(DATA, KmsUtil.decrypt(ctr, Mode.CTR, null));
    }
}
