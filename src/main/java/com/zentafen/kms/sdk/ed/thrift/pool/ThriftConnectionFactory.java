/*
 * Creates, validates and destroys pooled Thrift transports, keyed by ThriftServer, for a
 * commons-pool2 keyed pool. create opens a transport through the configured TransportCreator and
 * falls back to TCP. validateObject checks that the transport is open and passes the optional
 * validator, and it reports failing servers to the failover strategy. destroyObject closes the
 * transport. The FailoverChecker may be null, in which case only the open state is checked.
 */
package com.zentafen.kms.sdk.ed.thrift.pool;

import com.zentafen.kms.sdk.ed.thrift.failover.ConnectionValidator;
import com.zentafen.kms.sdk.ed.thrift.failover.FailoverChecker;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreator;
import com.zentafen.kms.sdk.ed.thrift.transport.TransportCreatorTcp;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift Connection Factory.
 * <p>
 * Makes new thrift connection and return it to pool if valid.
 */
public class ThriftConnectionFactory extends BaseKeyedPooledObjectFactory<ThriftServer, TTransport> {
    private static final Logger logger = LoggerFactory.getLogger(ThriftConnectionFactory.class);
    private FailoverChecker failoverChecker;
    private TransportCreator transportCreator;
    /**
     * This timeout is passed to every transport the factory creates.
     */
    private static final int TIMEOUT = 60000;

    public ThriftConnectionFactory(final FailoverChecker failoverChecker, final TransportCreator transportCreator) {
        this.failoverChecker = failoverChecker;
        this.transportCreator = transportCreator;
    }

    public TTransport create(ThriftServer thriftServer) throws Exception {
        // A null creator is replaced by a TCP creator on first use and kept for later calls.
        if (transportCreator == null) {
            transportCreator = new TransportCreatorTcp();
        }
        TTransport transport = transportCreator.createTransport(thriftServer.getHost(), thriftServer.getPort(), TIMEOUT);
        logger.info("Make new thrift connection: {}:{}", thriftServer.getHost(), thriftServer.getPort());
        return transport;
    }

    public void destroyObject(ThriftServer thriftServer, PooledObject<TTransport> pooledObject) throws Exception {
        final TTransport transport = pooledObject.getObject();
        if (transport != null) {
            transport.close();
        }
    }

    public boolean validateObject(ThriftServer thriftServer, PooledObject<TTransport> pooledObject) {
        boolean isValid;
        // Any exception thrown during the check counts as invalid rather than propagating to the
        // pool.
        try {
            TTransport transport = pooledObject.getObject();
            if (failoverChecker == null) {
                isValid = transport.isOpen();
            } else {
                ConnectionValidator connectionValidator = failoverChecker.getConnectionValidator();
                // A missing validator counts as passing, so only the open state decides.
                isValid = transport.isOpen()
                        && (connectionValidator == null || connectionValidator.isValid(transport));
            }
        } catch (Exception e) {
            isValid = false;
        }

        // Each failed validation is reported to the failover strategy against this server.
        if (failoverChecker != null && !isValid) {
            failoverChecker.getFailoverStrategy().fail(thriftServer);
        }
        logger.info("Check validate: {}", isValid);
        return isValid;
    }

    public PooledObject<TTransport> wrap(TTransport transport) {
        // Wraps a created transport in the default pooled holder so the pool can track its state.
        return new DefaultPooledObject<>(transport);
    }
}
