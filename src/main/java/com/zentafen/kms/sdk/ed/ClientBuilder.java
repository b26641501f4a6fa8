/*
 * Builds the single KmsClient of the JVM on first use and wires its parts together. The config's
 * numeric codes become LoadBalance and ServiceLevel values, and the transport name picks a
 * TransportCreator. One FailoverStrategy is shared by the connection factory's checker and by the
 * client, so both see the same failed servers. getInstance reads KmsClientConfig.getInstance, so
 * kms.properties must be on the classpath by the first call. Pooled connections are checked with
 * ping, which sends a PingRequest over the connection itself.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.PingRequest;
import com.zentafen.kms.sdk.ed.thrift.constants.LoadBalance;
import com.zentafen.kms.sdk.ed.thrift.constants.ServiceLevel;
import com.zentafen.kms.sdk.ed.thrift.failover.FailoverChecker;
import com.zentafen.kms.sdk.ed.thrift.failover.FailoverStrategy;
import com.zentafen.kms.sdk.ed.thrift.pool.DefaultThriftConnectionPool;
import com.zentafen.kms.sdk.ed.thrift.pool.ThriftConnectionFactory;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreator;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreatorHttp;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreatorSslGm;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreatorSslRsa;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreatorTcp;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Builds the one KmsClient of the JVM from {@link KmsClientConfig}.
 */
public class ClientBuilder {

    /**
     * Volatile so that a thread passing the unlocked null check sees a fully built client.
     */
    private static volatile KmsClient instance;

    private ClientBuilder() {
    }

    public static KmsClient getInstance() {
        if (instance == null) {
            synchronized (ClientBuilder.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one client.
                if (instance == null) {
                    // If build throws, instance stays null and the next call tries again.
                    instance = build(KmsClientConfig.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Takes any config, not only the singleton; each call makes its own pool and its own record of
     * failed servers.
     */
    static KmsClient build(KmsClientConfig config) {
        // Unknown codes are rejected here, before any connection is opened.
        LoadBalance loadBalance = LoadBalance.getByValue(config.getLoadBalance());
        if (loadBalance == null) {
            throw new IllegalArgumentException("unknown kms.loadBalance code: " + config.getLoadBalance());
        }
        ServiceLevel serviceLevel = ServiceLevel.getByValue(config.getServiceLevel());
        if (serviceLevel == null) {
            throw new IllegalArgumentException("unknown kms.serviceLevel code: " + config.getServiceLevel());
        }
        // The same instance goes to the checker and to ThriftKmsClient, so a failure seen by
        // either leaves that server out for both.
        FailoverStrategy failoverStrategy = new FailoverStrategy();
        FailoverChecker failoverChecker = new FailoverChecker(ClientBuilder::ping, failoverStrategy);
        ThriftConnectionFactory factory = new ThriftConnectionFactory(failoverChecker, transportCreator(config));
        return new ThriftKmsClient(config.getServers(),
                new DefaultThriftConnectionPool(factory, config.getPooling().getMaxTotal()),
                failoverStrategy, loadBalance, serviceLevel);
    }

    private static TransportCreator transportCreator(KmsClientConfig config) {
        // getTransport trims, upper-cases and defaults to "TCP", so "tcp" matches and a blank
        // setting gives TCP.
        switch (config.getTransport()) {
            case "TCP":
                return new TransportCreatorTcp();
            case "SSL_RSA":
                return new TransportCreatorSslRsa(config);
            case "SSL_GM":
                return new TransportCreatorSslGm(config);
            case "HTTP":
                return new TransportCreatorHttp(config);
            default:
                throw new IllegalArgumentException("unknown kms.transport: " + config.getTransport());
        }
    }

    /** The pool's connection check: a ping answered on the connection. */
    private static boolean ping(TTransport transport) {
        try {
            // Any TException, a transport failure included, makes the connection count as bad.
            new KmsApi.Client(new TBinaryProtocol(transport)).ping(new PingRequest("ping"));
            return true;
        } catch (TException e) {
            return false;
        }
    }
}
