/*
 * Stand-in for the KMS server, which cannot be had here: one listener on the loopback address
 * serving a KmsStubHandler over TCP (framed), SSL_RSA, SSL_GM (plain TLS on the server side),
 * HTTP or HTTPS. For tests and tries; left out of the jar.
 */
package com.zentafen.kms.stub;

import com.ghca.kms.thrift.api.KmsApi;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.apache.thrift.transport.layered.TFramedTransport;

public class KmsStubServer implements AutoCloseable {

    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private final List<TTransport> connections = Collections.synchronizedList(new ArrayList<>());
    private final TProcessor processor;
    private final int port;
    private TServer server;
    private Thread serving;
    private HttpServer http;

    /**
     * Options: port (0 picks one), transport (TCP, SSL_RSA, SSL_GM, HTTP), useTLS (HTTPS),
     * contextPath and kid (HTTP), keyStore, trustStore and storePassword (TLS; a trust store
     * makes the client show a trusted certificate).
     */
    public KmsStubServer(KmsStubHandler handler, Map<String, String> options) throws Exception {
        TProcessor api = new KmsApi.Processor<>(handler);
        processor = (in, out) -> {
            TMessage message = in.readMessageBegin();
            served.add(message.name);
            api.process(new TProtocolDecorator(in) {
                @Override
                public TMessage readMessageBegin() {
                    return message;
                }
            }, out);
        };
        String transport = options.getOrDefault("transport", "TCP");
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(options.getOrDefault("port", "0")));
        if ("HTTP".equals(transport)) {
            port = startHttp(address, options);
            return;
        }
        TServerSocket socket;
        if ("TCP".equals(transport)) {
            socket = new TServerSocket(address);
        } else {
            TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
            params.setKeyStore(options.get("keyStore"), options.get("storePassword"));
            if (options.containsKey("trustStore")) {
                params.setTrustStore(options.get("trustStore"), options.get("storePassword"));
                params.requireClientAuth(true);
            }
            socket = TSSLTransportFactory.getServerSocket(address.getPort(), 0, address.getAddress(), params);
        }
        boolean framed = "TCP".equals(transport);
        TTransportFactory transportFactory = new TTransportFactory() {
            @Override
            public TTransport getTransport(TTransport trans) throws TTransportException {
                connections.add(trans);
                return framed ? new TFramedTransport(trans) : trans;
            }
        };
        port = socket.getServerSocket().getLocalPort();
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor)
                .transportFactory(transportFactory).protocolFactory(new TBinaryProtocol.Factory()));
        serving = new Thread(server::serve, "kms-stub-" + port);
        serving.setDaemon(true);
        serving.start();
    }

    private int startHttp(InetSocketAddress address, Map<String, String> options) throws Exception {
        if (Boolean.parseBoolean(options.get("useTLS"))) {
            char[] password = options.get("storePassword").toCharArray();
            org.apache.http.ssl.SSLContextBuilder builder = SSLContexts.custom()
                    .loadKeyMaterial(new File(options.get("keyStore")), password, password);
            if (options.containsKey("trustStore")) {
                builder.loadTrustMaterial(new File(options.get("trustStore")), password);
            }
            SSLContext context = builder.build();
            boolean clientAuth = options.containsKey("trustStore");
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    params.setNeedClientAuth(clientAuth);
                }
            });
            http = https;
        } else {
            http = HttpServer.create(address, 0);
        }
        String kid = options.get("kid");
        String contextPath = options.getOrDefault("contextPath", "");
        http.createContext(contextPath.isEmpty() ? "/" : contextPath, exchange -> {
            if (kid != null && !kid.equals(exchange.getRequestHeaders().getFirst("kid"))) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                TProtocol protocol = new TBinaryProtocol(new TIOStreamTransport(exchange.getRequestBody(), out));
                processor.process(protocol, protocol);
            } catch (TException e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public int getPort() {
        return port;
    }

    /** The names of the calls this listener has served, in order. */
    public List<String> getServed() {
        return served;
    }

    /** Stops listening and drops every open connection; the port is free on return. */
    @Override
    public void close() {
        if (http != null) {
            http.stop(0);
            return;
        }
        server.stop();
        synchronized (connections) {
            connections.forEach(TTransport::close);
        }
        try {
            serving.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts a stand-in: {@code --port=9090 --accessKey=ak --secretKey=<16 chars>
     * --sm4Keys=<uuid>,... --sm2Keys=<uuid>,... [--wrap=false] [--transport=...]} and the options
     * of the constructor as {@code --name=value}.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            options.put(pair[0], pair.length > 1 ? pair[1] : "true");
        }
        KmsStubHandler handler = new KmsStubHandler(options.get("accessKey"), options.get("secretKey"),
                ids(options.get("sm4Keys")), ids(options.get("sm2Keys")),
                Boolean.parseBoolean(options.getOrDefault("wrap", "true")));
        KmsStubServer server = new KmsStubServer(handler, options);
        System.out.println("KMS stand-in listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    private static List<String> ids(String list) {
        return list == null || list.isEmpty() ? Collections.emptyList() : Arrays.asList(list.split(","));
    }
}
