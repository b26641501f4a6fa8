/*
 * Starts a TLS server and a client given "other" in place of "trust", and expects ping to throw
 * KmsSdkException.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.AfterClass;
import org.junit.Test;

/** A trust store without the server's certificate: the TLS handshake fails. */
public class UntrustedServerTest {

    @Test(timeout = 60000)
    public void handshakeFailsWithoutTrust() throws Exception {
        AbstractTransportCase.start(AbstractTransportCase.tlsServer("transport", "SSL_RSA"),
                AbstractTransportCase.tlsClient("SSL_RSA", "other"));
        assertThrows(KmsSdkException.class, KmsUtil::ping);
        // The request must never have reached the server as a served call.
        assertFalse(AbstractTransportCase.server.getServed().contains("ping"));
    }

    @AfterClass
    public static void stop() {
        AbstractTransportCase.stop();
    }
}
