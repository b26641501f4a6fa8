/*
 * Opens a TLS client socket with Thrift's TSSLTransportFactory, using key and trust store file
 * paths and passwords from the config. Unlike the TCP creator, the socket is returned without
 * framed transport.
 */
package com.zentafen.kms.sdk.ed.thrift.transport;

import com.zentafen.kms.sdk.ed.KmsClientConfig;

import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TransportCreatorSslRsa implements TransportCreator {

    private final KmsClientConfig kmsClientConfig;

    public TransportCreatorSslRsa(KmsClientConfig kmsClientConfig) {
        this.kmsClientConfig = kmsClientConfig;
    }

    @Override
    public TTransport createTransport(String host, int port, int timeout) throws TTransportException {
        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
        params.setKeyStore(kmsClientConfig.getKeyStorePath(), kmsClientConfig.getKeyStorePassword());
        params.setTrustStore(kmsClientConfig.getTrustStorePath(), kmsClientConfig.getTrustStorePassword());
        return TSSLTransportFactory.getClientSocket(host, port, timeout, params);
    }
}
