package com.zentafen.kms.sdk.ed;

import com.zentafen.kms.stub.KmsStubHandler;
import com.zentafen.kms.stub.KmsStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Starts the KMS stand-in in-process and writes the kms.properties that the SDK reads. Each test
 * class runs in a JVM of its own, so it writes its config before the SDK first reads it.
 */
final class KmsTestSupport {

    static final String ACCESS_KEY = "test-access-key";
    static final String SECRET_KEY = "0123456789abcdef";
    /**
     * Fresh UUIDs per JVM, so the handler and the written config name the same keys only within
     * one run.
     */
    static final String CBC_KEY = UUID.randomUUID().toString();
    static final String CRT_KEY = UUID.randomUUID().toString();
    static final String SM2_KEY = UUID.randomUUID().toString();
    static final String STORE_PASSWORD = "changeit";

    private KmsTestSupport() {
    }

    static KmsStubHandler handler() {
        // Two symmetric key ids, the first also set as the config's CBC key, and one SM2 key id.
        return new KmsStubHandler(ACCESS_KEY, SECRET_KEY, Arrays.asList(CBC_KEY, CRT_KEY),
                Collections.singletonList(SM2_KEY), true);
    }

    static KmsStubServer server(KmsStubHandler handler, String... options) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Options come in name-value pairs: an odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a repeated name keeps its last value.
        for (int i = 0; i < options.length; i += 2) {
            map.put(options[i], options[i + 1]);
        }
        return new KmsStubServer(handler, map);
    }

    static Properties config(String servers, String... settings) {
        Properties properties = new Properties();
        properties.setProperty("kms.servers", servers);
        properties.setProperty("kms.accessKey", ACCESS_KEY);
        properties.setProperty("kms.secretKey", SECRET_KEY);
        properties.setProperty("kms.cbcKeyId", CBC_KEY);
        properties.setProperty("kms.crtKeyId", CRT_KEY);
        properties.setProperty("kms.asymmetricKeyId", SM2_KEY);
        // Settings are applied after the defaults, so they can override any default, kms.servers
        // included.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return properties;
    }

    /** Writes kms.properties onto the test classpath. */
    static void useConfig(Properties properties) throws Exception {
        // The classpath root must be a directory, not a jar, for the file to be written there.
        File classes = new File(KmsTestSupport.class.getResource("/").toURI());
        try (OutputStream out = new FileOutputStream(new File(classes, "kms.properties"))) {
            properties.store(out, null);
        }
    }

    /** A stand-in on a loopback port, and the SDK configured for it over framed TCP. */
    static KmsStubServer startTcp(KmsStubHandler handler, String... settings) throws Exception {
        KmsStubServer server = server(handler);
        useConfig(config("localhost:" + server.getPort(), settings));
        return server;
    }

    /**
     * The keytool-made stores in target/stores: server.p12 and client.p12 hold a key each,
     * trust.p12 trusts both, other.p12 trusts neither.
     */
    static File stores() throws Exception {
        // Sibling of the classpath root, so stores made by one test JVM are reused by later ones.
        File dir = new File(new File(KmsTestSupport.class.getResource("/").toURI()).getParentFile(), "stores");
        // The existence of other.p12 alone decides whether generation runs; once it exists nothing
        // is regenerated.
        if (!new File(dir, "other.p12").exists()) {
            dir.mkdirs();
            for (String name : new String[] {"server", "client", "other"}) {
                keytool(dir, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                        "-dname", "CN=" + name, "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                        "-validity", "365", "-keystore", name + ".p12");
                keytool(dir, "-exportcert", "-alias", name, "-keystore", name + ".p12", "-file", name + ".cer");
            }
            // The first import creates trust.p12 and the second adds to it.
            keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "trust.p12");
            keytool(dir, "-importcert", "-noprompt", "-alias", "client", "-file", "client.cer", "-keystore", "trust.p12");
        }
        return dir;
    }

    private static void keytool(File dir, String... args) throws Exception {
        // Five extra slots: the keytool path in front and four store options at the end, so 3 args
        // give 8 entries.
        String[] command = new String[args.length + 5];
        // Uses the keytool of the running JVM, so no PATH setup is needed.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", STORE_PASSWORD}, 0, command,
                args.length + 1, 4);
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + Arrays.toString(args));
        }
    }
}
