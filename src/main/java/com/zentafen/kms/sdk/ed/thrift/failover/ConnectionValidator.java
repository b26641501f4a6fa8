package com.zentafen.kms.sdk.ed.thrift.failover;

import org.apache.thrift.transport.TTransport;

/*
 * Title: ConnectionValidator.java
 */

/**
 * Connection validation interface.
 * <p>
 * {@link #isValid(TTransport)} should return true if the connection is regarded as valid, false otherwise.
 */
public interface ConnectionValidator {
    /**
     * Must not throw for a dead peer; an exception there is treated as invalid by the factory.
     */
    boolean isValid(TTransport transport);
}
