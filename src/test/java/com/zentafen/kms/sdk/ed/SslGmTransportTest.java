/*
 * Reuses AbstractTransportCase with an SSL_GM TLS server and client, then checks after the class
 * that a KLGMJSSE security provider is registered.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertEquals;

import java.security.Security;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class SslGmTransportTest extends AbstractTransportCase {

    @BeforeClass
    public static void startSslGm() throws Exception {
        start(tlsServer("transport", "SSL_GM"), tlsClient("SSL_GM", "trust"));
    }

    @AfterClass
    public static void providerWasInstalled() {
        assertEquals("KLGMJSSE", Security.getProvider("KLGMJSSE").getName());
    }
}
