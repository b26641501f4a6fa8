/*
 * Lets callers open a Thrift transport to a host and port with a timeout without knowing which
 * connection scheme builds it.
 */
package com.zentafen.kms.sdk.ed.thrift.transport;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * 描述: 设定连接分为TCP+SSL方式, http+ssl方式
 */
public interface TransportCreator {

    TTransport createTransport(String host, int port, int timeout) throws TTransportException;
}
