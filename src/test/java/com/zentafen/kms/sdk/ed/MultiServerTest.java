package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zentafen.kms.stub.KmsStubHandler;
import com.zentafen.kms.stub.KmsStubServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Load balance, service level and failover over stand-in listeners that share one state. */
public class MultiServerTest {

    /**
     * Numeric codes written into kms.loadBalance, then below into kms.serviceLevel.
     */
    private static final int RANDOM = 1;
    private static final int ROUND_ROBIN = 2;
    private static final int WEIGHT = 3;
    private static final int HASH = 4;
    private static final int SERVERS_ONLY = 1;
    private static final int ALL_SERVERS = 2;
    private static final int NOT_EMPTY = 3;

    private static final KmsStubHandler HANDLER = KmsTestSupport.handler();
    private final List<KmsStubServer> listeners = new ArrayList<>();

    @BeforeClass
    public static void login() throws Exception {
        // Writes the config and asks for a token once against a temporary listener, which is
        // closed when the block ends; later listeners answer from the same handler.
        try (KmsStubServer server = KmsTestSupport.startTcp(HANDLER)) {
            ClientBuilder.getInstance().getToken();
        }
    }

    @After
    public void stop() {
        listeners.forEach(KmsStubServer::close);
    }

    private KmsStubServer listen(int port) throws Exception {
        // Port 0 takes any free port; a given port lets a test reopen a listener where one stood
        // before.
        KmsStubServer server = KmsTestSupport.server(HANDLER, "port", String.valueOf(port));
        listeners.add(server);
        return server;
    }

    private static int deadPort() throws Exception {
        // Binds a free loopback port and closes it at once, leaving a port number with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static KmsClient client(String servers, int loadBalance, int serviceLevel) {
        return ClientBuilder.build(new KmsClientConfig(KmsTestSupport.config(servers,
                "kms.loadBalance", String.valueOf(loadBalance), "kms.serviceLevel", String.valueOf(serviceLevel))));
    }

    private static String address(KmsStubServer a, KmsStubServer b, int weightA, int weightB) {
        // Server list as host:port:weight entries joined by commas.
        return "localhost:" + a.getPort() + ":" + weightA + ",localhost:" + b.getPort() + ":" + weightB;
    }

    private static int calls(KmsStubServer server) {
        return Collections.frequency(server.getServed(), "generateRandom");
    }

    /** Which of the two served each of the calls: 'a' or 'b'. */
    private static String servedBy(KmsClient client, int calls, KmsStubServer a, KmsStubServer b) throws TException {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            // A call counts as a's only if a's count grew, so any call not logged by a is counted
            // as b.
            int before = calls(a);
            client.generateRandom(4);
            order.append(calls(a) > before ? 'a' : 'b');
        }
        return order.toString();
    }

    @Test
    public void loadBalancesPickAsNamed() throws Exception {
        KmsStubServer a = listen(0);
        KmsStubServer b = listen(0);

        String random = servedBy(client(address(a, b, 1, 1), RANDOM, SERVERS_ONLY), 40, a, b);
        assertTrue(random.contains("a") && random.contains("b"));

        String roundRobin = servedBy(client(address(a, b, 1, 1), ROUND_ROBIN, SERVERS_ONLY), 4, a, b);
        // Round robin must alternate, starting with either server.
        assertTrue(roundRobin.equals("abab") || roundRobin.equals("baba"));

        String weight = servedBy(client(address(a, b, 1, 9), WEIGHT, SERVERS_ONLY), 50, a, b);
        // With weights 1 and 9, b must serve at least three times as many calls as a, so of 50
        // calls a may serve at most 12.
        assertTrue(weight, weight.replace("a", "").length() >= 3 * weight.replace("b", "").length());

        String hash = servedBy(client(address(a, b, 1, 1), HASH, SERVERS_ONLY), 6, a, b);
        // Hash picks by the local host address's hash code modulo 2, with 0 meaning the first
        // listed server; all six calls must go to that one.
        char expected = Math.floorMod(InetAddress.getLocalHost().getHostAddress().hashCode(), 2) == 0 ? 'a' : 'b';
        assertEquals(6, hash.chars().filter(c -> c == expected).count());
    }

    /**
     * Round robin over an unreachable and a live server: the calls succeed on the live one. Then
     * the unreachable one comes back; how many of four calls does it serve?
     */
    private int servedAfterComingBack(int serviceLevel) throws Exception {
        KmsStubServer alive = listen(0);
        int dead = deadPort();
        KmsClient client = client("localhost:" + dead + ",localhost:" + alive.getPort(), ROUND_ROBIN, serviceLevel);
        client.generateRandom(4);
        client.generateRandom(4);
        // Both calls must land on the live server, so the dead one is passed over without failing
        // a call.
        assertEquals(2, calls(alive));
        // Reopens a listener on the formerly dead port, sharing the handler.
        KmsStubServer revived = listen(dead);
        for (int i = 0; i < 4; i++) {
            client.generateRandom(4);
        }
        return calls(revived);
    }

    @Test
    public void unreachableServerIsLeftOutWithServersOnly() throws Exception {
        // With SERVERS_ONLY the once-failed server stays out, even after it comes back.
        assertEquals(0, servedAfterComingBack(SERVERS_ONLY));
    }

    @Test
    public void unreachableServerIsStillTriedWithAllServers() throws Exception {
        // With ALL_SERVERS it is tried again and serves at least one of the four calls.
        assertNotEquals(0, servedAfterComingBack(ALL_SERVERS));
    }

    @Test
    public void notEmptyFallsBackToAllServers() throws Exception {
        int dead = deadPort();
        KmsClient notEmpty = client("localhost:" + dead, RANDOM, NOT_EMPTY);
        KmsClient serversOnly = client("localhost:" + dead, RANDOM, SERVERS_ONLY);
        // With only a dead server listed, both levels fail.
        assertThrows(TException.class, () -> notEmpty.generateRandom(4));
        assertThrows(TException.class, () -> serversOnly.generateRandom(4));
        listen(dead);
        // Once a listener appears, NOT_EMPTY recovers while SERVERS_ONLY keeps failing.
        assertEquals(4, notEmpty.generateRandom(4).getPlainKey().length);
        assertThrows(TException.class, () -> serversOnly.generateRandom(4));
    }

    @Test
    public void staleConnectionIsValidatedAndReplaced() throws Exception {
        KmsStubServer first = listen(0);
        KmsClient client = client("localhost:" + first.getPort(), RANDOM, NOT_EMPTY);
        client.generateRandom(4);
        // The listener the client used is closed and a new one opens on its port, so the next call
        // must get past the dead connection and succeed on the new listener.
        first.close();
        KmsStubServer second = listen(first.getPort());
        client.generateRandom(4);
        assertEquals(1, calls(second));
    }

    @Test
    public void unknownCodesAreRefused() {
        // Codes out of range fail while the client is built, with messages naming the setting and
        // the code.
        IllegalArgumentException loadBalance = assertThrows(IllegalArgumentException.class,
                () -> client("localhost:1", 9, NOT_EMPTY));
        assertEquals("unknown kms.loadBalance code: 9", loadBalance.getMessage());
        IllegalArgumentException serviceLevel = assertThrows(IllegalArgumentException.class,
                () -> client("localhost:1", RANDOM, 0));
        assertEquals("unknown kms.serviceLevel code: 0", serviceLevel.getMessage());
    }
}
