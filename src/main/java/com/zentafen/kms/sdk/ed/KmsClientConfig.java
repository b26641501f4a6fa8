/*
 * Reads kms.properties from the classpath once into a shared Properties object. Each getter then
 * reads its key afresh, trims it and applies its own default, while the pool settings are parsed
 * once when the config is built. Two settings come from code rather than the file: the static
 * allowUnsafeMode flag and an optional KmsClientConfigInitializer holding TLS store bytes. A
 * missing or unreadable file stops getInstance with IllegalStateException, and instance stays
 * null, so a later call tries again.
 */
package com.zentafen.kms.sdk.ed;

import com.zentafen.kms.sdk.ed.thrift.pool.ThriftServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The SDK's settings, read once from {@code kms.properties} on the classpath.
 */
public class KmsClientConfig {

    private static final String CONFIG_FILE = "kms.properties";
    private static volatile KmsClientConfig instance;
    /**
     * Set only from code; it is separate from the kms.unsafeMode property that isUnsafeMode reads.
     */
    private static volatile boolean allowUnsafeMode;

    private final Properties properties;
    private final Pooling pooling;
    /**
     * Stays null until KmsClientConfigInitializer.initialize sets it.
     */
    private volatile KmsClientConfigInitializer initializer;

    KmsClientConfig(Properties properties) {
        this.properties = properties;
        // Parsed once here, so a bad number fails the constructor and getInstance with
        // NumberFormatException.
        this.pooling = new Pooling(getInt("kms.pool.maxTotal", 8),
                getInt("kms.pool.validatePeriod", 2000));
    }

    public static KmsClientConfig getInstance() {
        if (instance == null) {
            synchronized (KmsClientConfig.class) {
                if (instance == null) {
                    instance = new KmsClientConfig(load());
                }
            }
        }
        return instance;
    }

    private static Properties load() {
        Properties properties = new Properties();
        // Looked up through the class loader, so the name is taken from the classpath root;
        // try-with-resources closes the stream.
        try (InputStream in = KmsClientConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in == null) {
                throw new IllegalStateException(CONFIG_FILE + " not found on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG_FILE, e);
        }
        return properties;
    }

    public static boolean isAllowUnsafeMode() {
        return allowUnsafeMode;
    }

    public static void setAllowUnsafeMode(boolean allowUnsafeMode) {
        KmsClientConfig.allowUnsafeMode = allowUnsafeMode;
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        // Trims the value, so a value of only spaces comes back as an empty string.
        return value == null ? null : value.trim();
    }

    private int getInt(String key, int defaultValue) {
        String value = get(key);
        // A missing or blank value gives the default; any other text that is not an integer throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getAccessKey() {
        return get("kms.accessKey");
    }

    /** The 16-byte SM4 key shared with the server. */
    public String getSecretKey() {
        return get("kms.secretKey");
    }

    public String getCbcKeyId() {
        return get("kms.cbcKeyId");
    }

    public String getCrtKeyId() {
        return get("kms.crtKeyId");
    }

    public String getAsymmetricKeyId() {
        return get("kms.asymmetricKeyId");
    }

    /** True (the default) encrypts with data keys here; false has the server do it. */
    public boolean getLocal() {
        return getBoolean("kms.local", true);
    }

    public boolean isUnsafeMode() {
        return getBoolean("kms.unsafeMode", false);
    }

    /**
     * The servers, {@code host:port} or {@code host:port:weight}, comma-separated.
     */
    public List<ThriftServer> getServers() {
        List<ThriftServer> servers = new ArrayList<>();
        // If kms.servers is unset, get returns null and split throws NullPointerException. For
        // "a:9000, b:9001:3", a gets weight 1 and b weight 3.
        for (String server : get("kms.servers").split(",")) {
            String[] parts = server.trim().split(":");
            // A part with no port throws ArrayIndexOutOfBoundsException; parts after the weight
            // are ignored.
            servers.add(new ThriftServer(parts[0], Integer.parseInt(parts[1]),
                    parts.length > 2 ? Integer.parseInt(parts[2]) : 1));
        }
        return servers;
    }

    /** TCP (the default), SSL_RSA, SSL_GM or HTTP. */
    public String getTransport() {
        String transport = get("kms.transport");
        // Upper-cased so ClientBuilder's switch matches however the name is written.
        return transport == null || transport.isEmpty() ? "TCP" : transport.toUpperCase();
    }

    /** A {@code LoadBalance} code: 1 random (the default), 2 round robin, 3 weight, 4 hash. */
    public int getLoadBalance() {
        return getInt("kms.loadBalance", 1);
    }

    /** A {@code ServiceLevel} code: 1 servers only, 2 all servers, 3 not empty (the default). */
    public int getServiceLevel() {
        return getInt("kms.serviceLevel", 3);
    }

    /** With the HTTP transport, true speaks HTTPS. */
    public boolean useTLS() {
        return getBoolean("kms.useTLS", false);
    }

    public String getContextPath() {
        String contextPath = get("kms.contextPath");
        // Missing gives an empty path instead of null; a trimmed blank value is also empty.
        return contextPath == null ? "" : contextPath;
    }

    public String getKcspKid() {
        return get("kms.kcspKid");
    }

    public String getTrustStorePath() {
        return get("kms.trustStorePath");
    }

    public String getTrustStorePassword() {
        return get("kms.trustStorePassword");
    }

    public String getKeyStorePath() {
        return get("kms.keyStorePath");
    }

    public String getKeyStorePassword() {
        return get("kms.keyStorePassword");
    }

    public String getKeyPassword() {
        return get("kms.keyPassword");
    }

    public KmsClientConfigInitializer getInitializer() {
        return initializer;
    }

    void setInitializer(KmsClientConfigInitializer initializer) {
        this.initializer = initializer;
    }

    public Pooling getPooling() {
        return pooling;
    }

    /** Connection pool settings. */
    public static class Pooling {
        /**
         * kms.pool.maxTotal, default 8; DefaultThriftConnectionPool uses it as the cap across all
         * servers.
         */
        private final int maxTotal;
        /**
         * kms.pool.validatePeriod, default 2000.
         */
        private final int validatePeriod;

        Pooling(int maxTotal, int validatePeriod) {
            this.maxTotal = maxTotal;
            this.validatePeriod = validatePeriod;
        }

        public int getMaxTotal() {
            return maxTotal;
        }

        /** Milliseconds a connection may idle before it is checked again. */
        public int getValidatePeriod() {
            return validatePeriod;
        }
    }
}
