/*
 * Opens a plain TCP socket wrapped in framed transport, so the server must also use framing. The
 * timeout sets the socket timeout in milliseconds, and the transport is opened before it is
 * returned.
 */
package com.zentafen.kms.sdk.ed.thrift.transport;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

public class TransportCreatorTcp implements TransportCreator {

    @Override
    public TTransport createTransport(String host, int port, int timeout) throws TTransportException {
        TSocket tSocket = new TSocket(host, port);
        tSocket.setTimeout(timeout);
        TTransport transport = new TFramedTransport(tSocket);
        transport.open();
        return transport;
    }
}
