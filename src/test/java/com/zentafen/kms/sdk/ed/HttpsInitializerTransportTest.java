/*
 * Runs the shared transport test over HTTPS with store paths that do not exist, so the connection
 * works only if the initializer's byte arrays supply the stores.
 */
package com.zentafen.kms.sdk.ed;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;

/** HTTPS with the stores handed over as bytes; the configured paths lead nowhere. */
public class HttpsInitializerTransportTest extends AbstractTransportCase {

    @BeforeClass
    public static void startHttps() throws Exception {
        String password = KmsTestSupport.STORE_PASSWORD;
        start(tlsServer("transport", "HTTP", "useTLS", "true", "contextPath", "/kms"),
                "kms.transport", "HTTP", "kms.useTLS", "true", "kms.contextPath", "/kms",
                "kms.trustStorePath", "missing.p12", "kms.keyStorePath", "missing.p12",
                "kms.trustStorePassword", password, "kms.keyStorePassword", password, "kms.keyPassword", password);
        // Called after the config is written, with the trust store bytes first and then the client
        // key store bytes.
        KmsClientConfigInitializer.initialize(Files.readAllBytes(Paths.get(store("trust"))),
                Files.readAllBytes(Paths.get(store("client"))));
    }
}
