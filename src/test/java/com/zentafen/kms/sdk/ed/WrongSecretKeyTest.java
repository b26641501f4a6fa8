/*
 * Starts a TCP stub server with kms.secretKey set to a different value. Ping must succeed, but
 * generateRandom must throw KmsSdkException, and try-with-resources closes the server.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertThrows;

import com.zentafen.kms.stub.KmsStubServer;

import org.junit.Test;

public class WrongSecretKeyTest {

    @Test(timeout = 30000)
    public void loginWithAWrongSecretKeyFails() throws Exception {
        try (KmsStubServer server = KmsTestSupport.startTcp(KmsTestSupport.handler(),
                "kms.secretKey", "fedcba9876543210")) {
            KmsUtil.ping();
            assertThrows(KmsSdkException.class, () -> KmsUtil.generateRandom(16));
        }
    }
}
