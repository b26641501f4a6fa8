/*
 * Keeps Thrift transports in a commons-pool keyed pool, one key per ThriftServer, created and
 * checked by ThriftConnectionFactory. Borrow failures surface as IllegalStateException, which
 * ThriftKmsClient treats as a reason to fail over. A closed transport goes to
 * returnBrokenConnection, which destroys it instead of pooling it.
 */
package com.zentafen.kms.sdk.ed.thrift.pool;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.apache.thrift.transport.TTransport;

/**
 * Connections kept per server; each is validated when borrowed, so a dead one is replaced.
 */
public class DefaultThriftConnectionPool implements ThriftConnectionPool {

    private final GenericKeyedObjectPool<ThriftServer, TTransport> pool;

    public DefaultThriftConnectionPool(ThriftConnectionFactory factory, int maxTotal) {
        GenericKeyedObjectPoolConfig<TTransport> config = new GenericKeyedObjectPoolConfig<>();
        // In a keyed pool this caps the connections across all servers together, not per server.
        config.setMaxTotal(maxTotal);
        // Each borrow runs the factory's validation; one that fails validation is destroyed
        // instead of being handed out.
        config.setTestOnBorrow(true);
        pool = new GenericKeyedObjectPool<>(factory, config);
    }

    @Override
    public TTransport getConnection(ThriftServer thriftServer) {
        try {
            return pool.borrowObject(thriftServer);
        } catch (Exception e) {
            // Wraps the pool's checked exception with the server in the message.
            throw new IllegalStateException("cannot connect to " + thriftServer + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void returnConnection(ThriftServer thriftServer, TTransport conn) {
        pool.returnObject(thriftServer, conn);
    }

    @Override
    public void returnBrokenConnection(ThriftServer thriftServer, TTransport conn) {
        try {
            // Destroys the transport and frees its slot under maxTotal.
            pool.invalidateObject(thriftServer, conn);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        pool.close();
    }

    @Override
    public void clear(ThriftServer thriftServer) {
        pool.clear(thriftServer);
    }
}
