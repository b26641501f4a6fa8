/*
 * Runs the shared transport test over HTTPS with a context path, the client presenting client.p12
 * and trusting trust.p12, which holds the server certificate.
 */
package com.zentafen.kms.sdk.ed;

import org.junit.BeforeClass;

public class HttpsTransportTest extends AbstractTransportCase {

    @BeforeClass
    public static void startHttps() throws Exception {
        String[] client = tlsClient("HTTP", "trust");
        String[] settings = new String[client.length + 4];
        System.arraycopy(client, 0, settings, 0, client.length);
        System.arraycopy(new String[] {"kms.useTLS", "true", "kms.contextPath", "/kms"}, 0, settings, client.length, 4);
        start(tlsServer("transport", "HTTP", "useTLS", "true", "contextPath", "/kms"), settings);
    }
}
