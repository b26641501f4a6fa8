package com.zentafen.kms.sdk.ed.thrift.failover;

import com.zentafen.kms.sdk.ed.thrift.pool.ThriftServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Leaves a failed server out for a while.
 */
public class FailoverStrategy {
    /** How long a failed server is left out, in milliseconds. */
    private static final long FAIL_DURATION = 60000;

    private final Map<ThriftServer, Long> failedAt = new ConcurrentHashMap<>();

    public void fail(ThriftServer server) {
        failedAt.put(server, System.currentTimeMillis());
    }

    /** The servers that have not failed within the last FAIL_DURATION. */
    public List<ThriftServer> getAvailableServers(List<ThriftServer> servers) {
        long now = System.currentTimeMillis();
        return servers.stream()
                .filter(server -> {
                    Long failed = failedAt.get(server);
                    return failed == null || now - failed >= FAIL_DURATION;
                })
                .collect(Collectors.toList());
    }
}
