/*
 * Builds a Thrift HTTP transport backed by an Apache HttpClient whose pooled connections carry key
 * and trust material from the client config. createTransport picks http or https from useTLS, and
 * buildHttpClient gets its pool from poolingHttpClientConnectionManager, which assembles the SSL
 * context and socket registry. Stores come from the initializer's in-memory bytes when
 * KmsClientConfigInitializer reports it is initialized, otherwise from file paths. Each transport
 * gets its own client and pool.
 */
package com.zentafen.kms.sdk.ed.thrift.transport;

import com.zentafen.kms.sdk.ed.KmsClientConfig;
import com.zentafen.kms.sdk.ed.KmsClientConfigInitializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TransportCreatorHttp implements TransportCreator {

    /**
     * These scheme names serve both as the URL prefix and as registry keys, so the two must stay
     * identical.
     */
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";

    private final KmsClientConfig kmsClientConfig;

    public TransportCreatorHttp(KmsClientConfig kmsClientConfig) {
        this.kmsClientConfig = kmsClientConfig;
    }

    @Override
    public TTransport createTransport(String host, int port, int timeout) throws TTransportException {
        THttpClient tHttpClient;
        // The context path follows host and port in either scheme.
        String contextPath = kmsClientConfig.getContextPath();
        try {
            // Both branches build the same SSL-capable client. Only the URL scheme decides whether
            // the https socket factory is used.
            if (kmsClientConfig.useTLS()) {
                tHttpClient = new THttpClient(PROTOCOL_HTTPS + "://" + host + ":" + port + contextPath,
                    buildHttpClient());
            } else {
                tHttpClient = new THttpClient(PROTOCOL_HTTP + "://" + host + ":" + port + contextPath,
                    buildHttpClient());
            }
        } catch (Exception e) {
            throw new TTransportException(e.getMessage(), e);
        }
        // The header is set before open, so every request over this transport carries the
        // configured kid.
        tHttpClient.setCustomHeader("kid", kmsClientConfig.getKcspKid());

        tHttpClient.open();
        return tHttpClient;
    }

    /**
     * Each call wraps a new pooling manager. Marking it shared means closing this HttpClient does
     * not shut the manager down.
     */
    private CloseableHttpClient buildHttpClient() throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        return HttpClients.custom()
            .setConnectionManager(poolingHttpClientConnectionManager())
            .setConnectionReuseStrategy(new DefaultClientConnectionReuseStrategy())
            .setConnectionManagerShared(true)
            .build();
    }

    /**
     * Builds the SSL context in two independent passes, trust material first and then key
     * material. Each pass uses the initializer bytes when initialized and the file path otherwise.
     * A null or empty source skips that pass, so the context may end up with neither.
     */
    private PoolingHttpClientConnectionManager poolingHttpClientConnectionManager()
        throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        String trustStorePath = kmsClientConfig.getTrustStorePath();
        String keyStorePath = kmsClientConfig.getKeyStorePath();

        char[] trustStorePassword = toNullableCharArray(kmsClientConfig.getTrustStorePassword());

        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        // While the initializer is active, the path is ignored even if its bytes are empty. There
        // is no fallback to trustStorePath.
        if (KmsClientConfigInitializer.isInitialized()) {
            byte[] trustStoreByte = kmsClientConfig.getInitializer().getTrustStore();
            if (null != trustStoreByte && trustStoreByte.length != 0) {
                sslContextBuilder = loadTrustMaterial(new ByteArrayInputStream(trustStoreByte), sslContextBuilder, trustStorePassword, null);
            }
        } else {
            if (null != trustStorePath && !"".equals(trustStorePath)) {
                sslContextBuilder = sslContextBuilder.loadTrustMaterial(new File(trustStorePath), trustStorePassword);
            }
        }

        char[] keyStorePassword = toNullableCharArray(kmsClientConfig.getKeyStorePassword());
        char[] keyPassword = toNullableCharArray(kmsClientConfig.getKeyPassword());
        if (KmsClientConfigInitializer.isInitialized()) {
            byte[] keyStoreByte = kmsClientConfig.getInitializer().getKeyStore();
            if (null != keyStoreByte && keyStoreByte.length != 0) {
                sslContextBuilder = loadKeyMaterial(new ByteArrayInputStream(keyStoreByte), sslContextBuilder, keyStorePassword, keyPassword, null);
            }
        } else {
            if (null != keyStorePath && !"".equals(keyStorePath)) {
                sslContextBuilder = sslContextBuilder.loadKeyMaterial(new File(keyStorePath), keyStorePassword, keyPassword);
            }
        }

        SSLContext sslContext = sslContextBuilder.build();
        // This factory serves only https URLs. Plain http goes through
        // PlainConnectionSocketFactory, so the loaded stores have no effect when useTLS is off.
        SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext);

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
            .register(PROTOCOL_HTTP, PlainConnectionSocketFactory.getSocketFactory())
            .register(PROTOCOL_HTTPS, factory)
            .build();

        // Only the total cap and the revalidation delay are configured. The per-route limit keeps
        // the HttpClient default.
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);
        //最大连接数
        poolingHttpClientConnectionManager.setMaxTotal(kmsClientConfig.getPooling().getMaxTotal());
        //连接空闲多久后需重新校验
        poolingHttpClientConnectionManager.setValidateAfterInactivity(kmsClientConfig.getPooling().getValidatePeriod());

        return poolingHttpClientConnectionManager;
    }

    /**
     * Parses the bytes as a KeyStore of the JVM default type using storePassword. The stream is
     * closed even if loading fails, and the store is then added as key material. keyPassword
     * unlocks the private key, and a null aliasStrategy leaves the choice of alias to the builder.
     */
    public SSLContextBuilder loadKeyMaterial(ByteArrayInputStream byteArrayInputStream, SSLContextBuilder sslContextBuilder, char[] storePassword, char[] keyPassword
        , PrivateKeyStrategy aliasStrategy) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
        KeyStore identityStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            identityStore.load(byteArrayInputStream, storePassword);
        } finally {
            byteArrayInputStream.close();
        }
        return sslContextBuilder.loadKeyMaterial(identityStore, keyPassword, aliasStrategy);

    }

    /**
     * Works like loadKeyMaterial but adds trust material. A null trustStrategy leaves trust
     * decisions to the certificates in the store.
     */
    public SSLContextBuilder loadTrustMaterial(ByteArrayInputStream byteArrayInputStream, SSLContextBuilder sslContextBuilder, char[] storePassword, TrustStrategy trustStrategy)
        throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            trustStore.load(byteArrayInputStream, storePassword);
        } finally {
            byteArrayInputStream.close();
        }
        return sslContextBuilder.loadTrustMaterial(trustStore, trustStrategy);

    }

    /**
     * Keeps null as null, so an unset password reaches KeyStore.load and the builder as null
     * rather than as an empty array.
     */
    private char[] toNullableCharArray(String value) {
        if (null != value) {
            return value.toCharArray();
        }
        return null;
    }
}
