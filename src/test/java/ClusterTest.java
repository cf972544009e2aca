/*
 * Starts two real nodes once for all tests, A at 3.1.6 and B at 3.1.5, and sends requests from B
 * to A through B's dispatcher. One test checks that a takeover closes, flags and unregisters the
 * client's channel on A. The other checks that a publish for an unknown client makes A ask B about
 * ownership and answer in the form that B's older version expects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clientrequest.ClientOwnershipRequest;
import clientrequest.ClientTakeoverRequest;
import connection.ClientConnections;
import dispatch.ClusterMessageDispatcher;
import message.InternalPublish;
import message.MessageIdPools;
import node.ClusterNode;
import publishrequest.ClusterPublishRequest;
import util.ChannelAttributes;

import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Injector;
import com.hivemq.spi.message.QoS;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.Serializable;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two nodes on 127.0.0.1, started as a node starts: A runs version 3.1.6, B the older 3.1.5. */
class ClusterTest {

    private static Injector nodeA;
    private static Injector nodeB;

    @BeforeAll
    static void startNodes() throws Exception {
        nodeA = start("A", "3.1.6", 7910);
        // Both nodes get the same peer list, which names ports 7910 and 7911, the ports they are
        // started on.
        nodeB = start("B", "3.1.5", 7911);
    }

    @AfterAll
    static void stopNodes() {
        nodeB.getInstance(ClusterMessageDispatcher.class).stop();
        nodeA.getInstance(ClusterMessageDispatcher.class).stop();
    }

    @Test
    void takeoverSentByOneNodeClosesAndFlagsTheClientsChannelOnTheOther() throws Exception {
        final EmbeddedChannel c1 = new EmbeddedChannel();
        nodeA.getInstance(ClientConnections.class).register("c1", c1);
        // OK=null is the string form of a code-and-value entry: code OK with no value.
        assertEquals("OK=null", sendFromB(new ClientTakeoverRequest("c1"), "A").toString());
        assertFalse(c1.isOpen());
        assertTrue(c1.attr(ChannelAttributes.TAKEN_OVER).get());
        assertNull(nodeA.getInstance(ClientConnections.class).getChannel("c1"));
    }

    @Test
    void publishForClientThatNoNodeHoldsAsksItsOwnerGivesBackItsIdAndAnswersOlderNodeInItsForm() throws Exception {
        final SettableFuture<String> asked = SettableFuture.create();
        // Registers on B a handler for ownership requests that records which client was asked
        // about and by whom, so the test can see A's request arrive.
        nodeB.getInstance(ClusterMessageDispatcher.class).register(ClientOwnershipRequest.class, (request, response, sender) -> {
            asked.set(request.getClientId() + " from " + sender);
            response.sendResult();
        });
        final InternalPublish publish = new InternalPublish("t", "x".getBytes(), QoS.AT_LEAST_ONCE, false, 1, "p1");
        // No channel for c6 is registered on A, and A answers NOT_CONNECTED. Since B runs 3.1.5,
        // the answer arrives as the names of code and status, as PublishStatus.toLegacyResponse
        // builds them, with NOT_CONNECTED carrying NOT_RESPONSIBLE.
        assertEquals(new SimpleImmutableEntry<>("NOT_RESPONSIBLE", "NOT_CONNECTED"),
                sendFromB(new ClusterPublishRequest(publish, "c6", 1, false, false, false), "A"));
        assertEquals("c6 from A", asked.get(10, TimeUnit.SECONDS));
        // The first id that A's pool hands out for c6 is still 1, so the failed publish keeps no
        // id.
        assertEquals(1, nodeA.getInstance(MessageIdPools.class).forClient("c6").takeNextId());
    }

    private static Object sendFromB(final Serializable request, final String nodeId) throws Exception {
        // Asks for Object.class because the answer may be a pair of names or a code entry, and
        // waits at most ten seconds.
        return nodeB.getInstance(ClusterMessageDispatcher.class).send(request, nodeId, Object.class).get(10, TimeUnit.SECONDS);
    }

    private static Injector start(final String nodeId, final String version, final int port) throws Exception {
        return ClusterNode.start(Map.of("node.id", nodeId, "node.version", version, "cluster.port", String.valueOf(port),
                "cluster.peers", "127.0.0.1[7910],127.0.0.1[7911]"));
    }
}
