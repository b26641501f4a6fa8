package com.zentafen.kms.sdk.ed.thrift.failover;

/**
 * Pairs the check that a pooled connection still works with the record of failed servers.
 */
public class FailoverChecker {
    private final ConnectionValidator connectionValidator;
    private final FailoverStrategy failoverStrategy;

    public FailoverChecker(ConnectionValidator connectionValidator, FailoverStrategy failoverStrategy) {
        this.connectionValidator = connectionValidator;
        this.failoverStrategy = failoverStrategy;
    }

    public ConnectionValidator getConnectionValidator() {
        return connectionValidator;
    }

    public FailoverStrategy getFailoverStrategy() {
        return failoverStrategy;
    }
}
