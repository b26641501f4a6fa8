/*
 * Opens a Thrift TLS client socket through MyTSSLTransportFactory, after making sure the GM JSSE
 * provider is registered in the JVM-wide security provider list. The key and trust store paths and
 * passwords come straight from the config, and the timeout is passed through unchanged.
 */
package com.zentafen.kms.sdk.ed.thrift.transport;

import com.zentafen.kms.sdk.ed.KmsClientConfig;

import java.security.SecureRandom;
import java.security.Security;

import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCryptoProvider;
import kl.ssl.jsse.provider.KlGMJsseProvider;

import org.apache.thrift.transport.MyTSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TransportCreatorSslGm implements TransportCreator {

    private final KmsClientConfig kmsClientConfig;

    public TransportCreatorSslGm(KmsClientConfig kmsClientConfig) {
        this.kmsClientConfig = kmsClientConfig;
    }

    @Override
    public TTransport createTransport(String host, int port, int timeout) throws TTransportException {
        // The KLGMJSSE name check means this block runs once per JVM. Any existing BC provider is
        // replaced by a fresh one at priority 1, and the GM JSSE provider, built on a
        // BouncyCastle-backed crypto provider, is appended last.
        if (null == Security.getProvider("KLGMJSSE")) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            JcaTlsCryptoProvider jcaTlsCryptoProvider = new JcaTlsCryptoProvider();
            jcaTlsCryptoProvider.setProvider(new BouncyCastleProvider());
            jcaTlsCryptoProvider.create(new SecureRandom());
            Security.addProvider(new KlGMJsseProvider(jcaTlsCryptoProvider));
        }

        MyTSSLTransportFactory.TSSLTransportParameters params = new MyTSSLTransportFactory.TSSLTransportParameters();
        params.setKeyStore(kmsClientConfig.getKeyStorePath(), kmsClientConfig.getKeyStorePassword());
        params.setTrustStore(kmsClientConfig.getTrustStorePath(), kmsClientConfig.getTrustStorePassword());
        return MyTSSLTransportFactory.getClientSocket(host, port, timeout, params);
    }
}
