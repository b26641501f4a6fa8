/*
 * Reuses AbstractTransportCase with a TLS server and client both set to SSL_RSA.
 */
package com.zentafen.kms.sdk.ed;

import org.junit.BeforeClass;

public class SslRsaTransportTest extends AbstractTransportCase {

    @BeforeClass
    public static void startSslRsa() throws Exception {
        start(tlsServer("transport", "SSL_RSA"), tlsClient("SSL_RSA", "trust"));
    }
}
