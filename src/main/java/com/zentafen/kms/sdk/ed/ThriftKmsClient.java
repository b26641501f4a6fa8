/*
 * Supplies AbstractKmsClient with connections and takes them back. For each borrow it lists the
 * candidate servers by service level, picks one by load balance, and tries to borrow a pooled
 * connection. A server whose borrow fails is marked failed in the shared FailoverStrategy and
 * dropped, and the next candidate is tried. Each borrowed client is mapped to its server, so
 * returnKmsApiClient can give the transport back to the right pool key, or destroy it when it is
 * closed.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsApi;
import com.zentafen.kms.sdk.ed.thrift.constants.LoadBalance;
import com.zentafen.kms.sdk.ed.thrift.constants.ServiceLevel;
import com.zentafen.kms.sdk.ed.thrift.failover.FailoverStrategy;
import com.zentafen.kms.sdk.ed.thrift.pool.ThriftConnectionPool;
import com.zentafen.kms.sdk.ed.thrift.pool.ThriftServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Borrows a pooled connection to a server picked by the service level and load balance, and
 * fails over to another candidate when a server cannot be reached.
 */
class ThriftKmsClient extends AbstractKmsClient {

  private final List<ThriftServer> servers;
  private final ThriftConnectionPool pool;
  private final FailoverStrategy failoverStrategy;
  private final LoadBalance loadBalance;
  private final ServiceLevel serviceLevel;
  /**
   * Shared by every caller; floorMod keeps the index in range even after the counter wraps
   * negative.
   */
  private final AtomicInteger nextServer = new AtomicInteger();
  /**
   * Computed once, so HASH always picks the same index for a given number of candidates.
   */
  private final int hostHash = localHostAddress().hashCode();
  /**
   * Lets a returned client find the server that keys its pooled transport.
   */
  private final Map<KmsApi.Client, ThriftServer> borrowed = new ConcurrentHashMap<>();

  ThriftKmsClient(List<ThriftServer> servers, ThriftConnectionPool pool,
                  FailoverStrategy failoverStrategy, LoadBalance loadBalance,
                  ServiceLevel serviceLevel) {
    this.servers = servers;
    this.pool = pool;
    this.failoverStrategy = failoverStrategy;
    this.loadBalance = loadBalance;
    this.serviceLevel = serviceLevel;
  }

  @Override
  protected KmsApi.Client getKmsApiClient() throws TException {
    // A copy, because failed servers are removed from it, and that must not touch servers or the
    // list FailoverStrategy returned.
    List<ThriftServer> candidates = new ArrayList<>(candidates());
    RuntimeException failure = null;
    while (!candidates.isEmpty()) {
      ThriftServer server = choose(candidates);
      try {
        KmsApi.Client client = new KmsApi.Client(new TBinaryProtocol(pool.getConnection(server)));
        borrowed.put(client, server);
        return client;
      } catch (RuntimeException e) {
        // Records the failure so later calls leave this server out for a while; removing it
        // ensures the loop ends.
        failoverStrategy.fail(server);
        candidates.remove(server);
        failure = e;
      }
    }
    // Reached with a null cause when no candidate was listed at all, as with SERVERS_ONLY while
    // every server is marked failed.
    throw new TTransportException("no KMS server available", failure);
  }

  @Override
  protected void returnKmsApiClient(KmsApi.Client apiClient) throws TException {
    ThriftServer server = borrowed.remove(apiClient);
    TTransport transport = apiClient.getInputProtocol().getTransport();
    // A closed transport is destroyed in the pool rather than handed out again.
    if (transport.isOpen()) {
      pool.returnConnection(server, transport);
    } else {
      pool.returnBrokenConnection(server, transport);
    }
  }

  @Override
  public KmsApi.Client getApiClient() throws TException {
    return getKmsApiClient();
  }

  private List<ThriftServer> candidates() {
    List<ThriftServer> available = failoverStrategy.getAvailableServers(servers);
    switch (serviceLevel) {
      case SERVERS_ONLY:
        return available;
      case ALL_SERVERS:
        // Ignores failures and tries every configured server.
        return servers;
      default:
        // NOT_EMPTY: the working servers, or all of them when none is left.
        return available.isEmpty() ? servers : available;
    }
  }

  private ThriftServer choose(List<ThriftServer> candidates) {
    switch (loadBalance) {
      case ROUND_ROBIN:
        return candidates.get(Math.floorMod(nextServer.getAndIncrement(), candidates.size()));
      case WEIGHT:
        // With weights 1 and 3, total is 4; pick 0 chooses the first server, and 1 to 3 choose the
        // second.
        int total = candidates.stream().mapToInt(ThriftServer::getWeight).sum();
        // nextInt throws IllegalArgumentException if the weights sum to zero or less.
        int pick = ThreadLocalRandom.current().nextInt(total);
        for (ThriftServer server : candidates) {
          pick -= server.getWeight();
          if (pick < 0) {
            return server;
          }
        }
        throw new IllegalStateException("weights must be positive");
      case HASH:
        return candidates.get(Math.floorMod(hostHash, candidates.size()));
      default:
        // RANDOM, the default code: each candidate equally likely.
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }
  }

  private static String localHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      // Falls back to the loopback address, so the hash is still defined when the host name cannot
      // be resolved.
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }
}
