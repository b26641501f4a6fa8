package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentafen.kms.stub.KmsStubServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

/** One KmsUtil call over the transport that a subclass configures. */
public abstract class AbstractTransportCase {

    static KmsStubServer server;

    static void start(String[] serverOptions, String... settings) throws Exception {
        server = KmsTestSupport.server(KmsTestSupport.handler(), serverOptions);
        KmsTestSupport.useConfig(KmsTestSupport.config("localhost:" + server.getPort(), settings));
    }

    static String store(String name) throws Exception {
        return new File(KmsTestSupport.stores(), name + ".p12").getPath();
    }

    /** A TLS listener that shows server.p12 and asks for a client certificate in trust.p12. */
    static String[] tlsServer(String... options) throws Exception {
        String[] tls = {"keyStore", store("server"), "trustStore", store("trust"),
            "storePassword", KmsTestSupport.STORE_PASSWORD};
        String[] all = new String[tls.length + options.length];
        System.arraycopy(tls, 0, all, 0, tls.length);
        // Extra options follow the TLS ones, and options become map entries in order, so a
        // repeated name given here overrides the TLS default.
        System.arraycopy(options, 0, all, tls.length, options.length);
        return all;
    }

    /** The client side: client.p12 as key store, the given trust store. */
    static String[] tlsClient(String transport, String trustStore) throws Exception {
        String password = KmsTestSupport.STORE_PASSWORD;
        return new String[] {"kms.transport", transport, "kms.keyStorePath", store("client"),
            "kms.keyStorePassword", password, "kms.keyPassword", password,
            "kms.trustStorePath", store(trustStore), "kms.trustStorePassword", password};
    }

    @AfterClass
    public static void stop() {
        // Closes the one server shared by every test of the subclass.
        server.close();
    }

    @Test(timeout = 60000)
    public void kmsUtilCallGoesOverTheTransport() throws Exception {
        // The served log must name generateRandom, showing the call reached this server over the
        // configured transport and not a local source.
        assertEquals(16, KmsUtil.generateRandom(16, RandomSource.KMS).length);
        assertTrue(server.getServed().contains("generateRandom"));
    }
}
