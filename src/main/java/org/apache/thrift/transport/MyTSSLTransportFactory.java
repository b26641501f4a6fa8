/*
 * Opens client TLS sockets for Thrift through a provider named by a constant, with key and trust
 * stores loaded from files named in a parameter object. getClientSocket builds the key and trust
 * managers, initialises an SSLContext, connects, bounds reads with the timeout and completes the
 * handshake. Only then does it wrap the socket in a TSocket. Any failure along the way becomes a
 * TTransportException with the NOT_OPEN code.
 */
package org.apache.thrift.transport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Client TLS sockets for Thrift through the GM JSSE provider, KLGMJSSE.
 */
public class MyTSSLTransportFactory {

    private static final String PROVIDER = "KLGMJSSE";

    private MyTSSLTransportFactory() {
    }

    public static TSocket getClientSocket(String host, int port, int timeout,
                                          TSSLTransportParameters params) throws TTransportException {
        try {
            // Throws NoSuchProviderException, wrapped below, when no provider of this name is
            // registered.
            SSLContext context = SSLContext.getInstance("TLS", PROVIDER);
            KeyManagerFactory kmf = null;
            if (params.keyStore != null && !params.keyStore.isEmpty()) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks the store and its key entries, so a store whose key
                // password differs from its store password cannot be used here.
                char[] password = params.keyPass == null ? null : params.keyPass.toCharArray();
                kmf.init(load(params.keyStore, password), password);
            }
            TrustManagerFactory tmf = null;
            if (params.trustStore != null && !params.trustStore.isEmpty()) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(params.trustStore, params.trustPass == null ? null : params.trustPass.toCharArray()));
            }
            // A null manager array makes the context fall back to the installed providers' default
            // managers, so a null or empty store path means defaults rather than an error.
            context.init(kmf == null ? null : kmf.getKeyManagers(),
                    tmf == null ? null : tmf.getTrustManagers(), null);
            Socket socket = context.getSocketFactory().createSocket(host, port);
            // Set before the handshake so that handshake reads are also bounded by the timeout.
            socket.setSoTimeout(timeout);
            ((SSLSocket) socket).startHandshake();
            return new TSocket(socket);
        } catch (Exception e) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Could not connect to " + host + " on port " + port + ": " + e.getMessage(), e);
        }
    }

    private static KeyStore load(String path, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        return store;
    }

    /** Where the key and trust stores are, and their passwords. */
    public static class TSSLTransportParameters {
        private String keyStore;
        private String keyPass;
        private String trustStore;
        private String trustPass;

        public void setKeyStore(String keyStore, String keyPass) {
            this.keyStore = keyStore;
            this.keyPass = keyPass;
        }

        public void setTrustStore(String trustStore, String trustPass) {
            this.trustStore = trustStore;
            this.trustPass = trustPass;
        }
    }
}
