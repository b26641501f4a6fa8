package com.zentafen.kms.sdk.ed.thrift.pool;

import org.apache.thrift.transport.TTransport;

/*
 * Title: ThriftConnectionPool.java
 */
public interface ThriftConnectionPool {
    /**
     * Gets connection from the given host.
     *
     * @param thriftServer {@link ThriftServer}.
     * @return thrift connection.
     */
    TTransport getConnection(ThriftServer thriftServer);

    /**
     * Returns thrift connection.
     *
     * @param thriftServer {@link ThriftServer}
     * @param conn thrift connection.
     */
    void returnConnection(ThriftServer thriftServer, TTransport conn);

    /**
     * Invalidates thrift connection and mark it as broken.
     *
     * @param thriftServer {@link ThriftServer}
     * @param conn thrift connection.
     */
    void returnBrokenConnection(ThriftServer thriftServer, TTransport conn);

    /**
     * Closes all connections in the pool.
     */
    void close();

    /**
     * Clears all idle connections of the given host in the pool.
     *
     * @param thriftServer {@link ThriftServer}
     */
    void clear(ThriftServer thriftServer);
}
