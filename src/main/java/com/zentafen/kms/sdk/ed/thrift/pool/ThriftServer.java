/*
 * Names one KMS server by host, port and the weight WEIGHT load balancing gives it, and serves as
 * the key for the pool and for the failover record.
 */
package com.zentafen.kms.sdk.ed.thrift.pool;

import java.util.Objects;

/**
 * A KMS server: host, port and the weight that WEIGHT load balancing gives it. Keys the pool.
 */
public class ThriftServer {
    private final String host;
    private final int port;
    private final int weight;

    public ThriftServer(String host, int port, int weight) {
        this.host = host;
        this.port = port;
        this.weight = weight;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThriftServer)) {
            return false;
        }
        ThriftServer that = (ThriftServer) o;
        // Weight is part of equality, so the same host and port listed with two weights are two
        // separate keys.
        return port == that.port && weight == that.weight && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, weight);
    }

    @Override
    public String toString() {
        // Leaves the weight out, so two servers that differ only in weight print alike.
        return host + ":" + port;
    }
}
