/*
 * Builds node A's injector from its module and calls its handlers directly, with a fake JGroups
 * response that collects every reply and a sender of B. Before each test, c1 gets an embedded
 * channel marked connected, an active non-persistent session and A as owner, and the primary ring
 * holds A and B. The tests check the answers and the frames written to c1's channel. They also
 * check the flow store, the client queue, the message-id pools and the ring.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cluster.ClusterPublishHandler;
import cluster.ClusterPubrelHandler;
import connection.ClientConnections;
import connection.PublishDeliveryHandler;
import exception.NoMessageIdAvailableException;
import flow.OutgoingPutFlowHandler;
import flow.OutgoingPutFlowRetryHandler;
import flow.OutgoingRemoveAllReplicationHandler;
import flow.OutgoingReplicationHandler;
import handler.RequestHandler;
import message.InternalPublish;
import message.MessageIdPools;
import message.Pubrel;
import node.NodeModule;
import outgoingflow.OutgoingFlowPutRequest;
import outgoingflow.OutgoingFlowPutRetryRequest;
import outgoingflow.OutgoingFlowRemoveAllRequest;
import outgoingflow.OutgoingFlowReplicationRequest;
import ownership.ClientOwnershipService;
import persistence.OutgoingMessageFlowPersistence;
import publishrequest.ClusterPublishRequest;
import publishrequest.ClusterPubrelRequest;
import qualifier.Primary;
import queue.ClientQueue;
import response.ClusterResponse;
import ring.NodeRing;
import session.ClientSession;
import session.ClientSessionStore;
import util.ChannelAttributes;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.hivemq.spi.message.QoS;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The handlers of node A, created by the node's module, with client c1 connected to A. */
class HandlersTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method, so each test gets a fresh
     * injector and no store, pool or cache carries over.
     */
    private final Injector node = Guice.createInjector(new NodeModule(Map.of("node.id", "A")));
    /**
     * The tests change this ring through setNodes and expect the handlers to see the change.
     */
    private final NodeRing ring = node.getInstance(Key.get(NodeRing.class, Primary.class));
    /**
     * PublishDeliveryHandler sits in the pipeline, so readOutbound yields what that handler writes
     * for a publish or PUBREL.
     */
    private final EmbeddedChannel c1 = new EmbeddedChannel(new PublishDeliveryHandler());
    /**
     * Field initializers run in order, so this must stay below node, which get reads.
     */
    private final OutgoingMessageFlowPersistence flows = get(OutgoingMessageFlowPersistence.class);

    @BeforeEach
    void connectC1() {
        // With only A and B, getReplicaNodes(key, 1) names both nodes for any key, so the flow
        // handlers accept c1.
        ring.setNodes(List.of("A", "B"));
        c1.attr(ChannelAttributes.CONNECTED).set(true);
        get(ClientConnections.class).register("c1", c1);
        get(ClientSessionStore.class).putSession("c1", new ClientSession(true, false));
        get(ClientOwnershipService.class).setOwner("c1", "A");
    }

    @Test
    void awaitedPublishIsWrittenWithCappedQosAndAnsweredDelivered() {
        // maxQoS 1 turns the request's EXACTLY_ONCE into AT_LEAST_ONCE, and retain true is written
        // as false. The request's id 7 gives way to id 1, the first id from c1's pool, because
        // keepMessageId is false.
        assertEquals("[OK=DELIVERED]", answers(publishHandler(), publish("c1", "p1", 1, true, false)));
        assertEquals("PUBLISH(t, x, AT_LEAST_ONCE, retain=false, id=1)", written());
    }

    @Test
    void repeatIsAnsweredFromCacheUnlessIgnored() {
        // The same handler is used for all three calls, so the repeat can find the first answer.
        final ClusterPublishHandler handler = publishHandler();
        answers(handler, publish("c1", "p1", 0, false, false));
        // At QoS 0 the publish is written with id 0.
        assertEquals("PUBLISH(t, x, AT_MOST_ONCE, retain=false, id=0)", written());
        assertEquals("[OK=DELIVERED]", answers(handler, publish("c1", "p1", 0, false, false)));
        // The repeat was answered DELIVERED without writing anything.
        assertNull(c1.readOutbound());
        // With ignoreCache set, the same unique id is written again.
        answers(handler, publish("c1", "p1", 0, false, true));
        assertNotNull(c1.readOutbound());
    }

    @Test
    void exhaustedIdsAreAnsweredWithOk() throws NoMessageIdAvailableException {
        // Takes all 65535 ids, the full range of MQTT packet identifiers, so the next QoS 1
        // publish finds none and PublishStatus maps the result to OK.
        for (int i = 0; i < 65535; i++) {
            get(MessageIdPools.class).forClient("c1").takeNextId();
        }
        assertEquals("[OK=MESSAGE_IDS_EXHAUSTED]", answers(publishHandler(), publish("c1", "p1", 1, false, false)));
    }

    @Test
    void persistentSessionQueuesAndDeniesAwaitedDelivery() throws NoMessageIdAvailableException {
        get(ClientSessionStore.class).putSession("c2", new ClientSession(false, true));
        get(ClientOwnershipService.class).setOwner("c2", "A");
        final ClusterPublishHandler handler = publishHandler();
        // c2 is offline with a persistent session, and an awaited delivery is answered
        // PERSISTENT_SESSION, whose code is DENIED.
        assertEquals("[DENIED=PERSISTENT_SESSION]", answers(handler, publish("c2", "p1", 1, true, false)));
        assertEquals("[OK=QUEUED]", answers(handler, publish("c2", "p1", 1, false, false)));
        // Only the second, non-awaited publish was queued, capped to AT_LEAST_ONCE and carrying id
        // 1.
        assertEquals("[PUBLISH(t, x, AT_LEAST_ONCE, retain=false, id=1)]", get(ClientQueue.class).takeAll("c2").toString());
        // c2's pool hands out 1 again after the queued publish.
        assertEquals(1, get(MessageIdPools.class).forClient("c2").takeNextId());
    }

    @Test
    void pubrelIsWrittenOnlyWithItsOwnIdAndAnsweredOnce() throws NoMessageIdAvailableException {
        final ClusterPubrelHandler handler = get(ClusterPubrelHandler.class);
        // A PUBREL for c1 is answered OK with no value.
        assertEquals("[OK=null]", answers(handler, new ClusterPubrelRequest("c1", new Pubrel(5))));
        assertEquals("PUBREL(id=5)", written());
        answers(handler, new ClusterPubrelRequest("c1", new Pubrel(5)));
        // The second PUBREL with id 5 writes nothing more.
        assertNull(c1.readOutbound());
        // c6 has no session or channel on A and is answered NOT_RESPONSIBLE.
        assertEquals("[NOT_RESPONSIBLE=null]", answers(handler, new ClusterPubrelRequest("c6", new Pubrel(1))));
        // c6's pool still starts at 1 after the refusal.
        assertEquals(1, get(MessageIdPools.class).forClient("c6").takeNextId());
    }

    @Test
    void flowHandlersStoreAndAnswerWithTheTimestamp() {
        // The value of each OK answer is the second request argument, here 10, 20, 30 and 40.
        assertEquals("[OK=10]", answers(get(OutgoingPutFlowHandler.class), new OutgoingFlowPutRequest("c1", 10, 1, new Pubrel(1))));
        assertEquals("[OK=20]", answers(get(OutgoingPutFlowRetryHandler.class), new OutgoingFlowPutRetryRequest("c1", 20, 2, new Pubrel(2))));
        // Both entries are kept in message-id order.
        assertEquals("{1=PUBREL(id=1), 2=PUBREL(id=2)}", flows.getFlow("c1").toString());
        assertEquals("[OK=30]", answers(get(OutgoingRemoveAllReplicationHandler.class), new OutgoingFlowRemoveAllRequest("c1", 30)));
        assertEquals(Map.of(), flows.getFlow("c1"));
        // Replication replaces the emptied flow with the given map alone.
        assertEquals("[OK=40]", answers(get(OutgoingReplicationHandler.class), new OutgoingFlowReplicationRequest("c1", 40, Map.of(3, new Pubrel(3)))));
        assertEquals("{3=PUBREL(id=3)}", flows.getFlow("c1").toString());
    }

    @Test
    void flowHandlersRefuseKeysThatThisNodeHoldsNoCopyOf() {
        // With three nodes, getReplicaNodes(key, 1) covers two of them, so some keys leave A out.
        ring.setNodes(List.of("A", "B", "C"));
        // C is responsible for this key and A holds its copy, while the second key has no copy on
        // A.
        final String copyOnA = keyHeldBy(List.of("C", "A"));
        final String noCopyOnA = keyHeldBy(List.of("B", "C"));
        // A plain put is refused for a key whose responsible node is C, even though A holds the
        // copy, while the retry below is accepted.
        assertEquals("[NOT_RESPONSIBLE=null]", answers(get(OutgoingPutFlowHandler.class), new OutgoingFlowPutRequest(copyOnA, 1, 1, new Pubrel(1))));
        assertEquals("[OK=1]", answers(get(OutgoingPutFlowRetryHandler.class), new OutgoingFlowPutRetryRequest(copyOnA, 1, 1, new Pubrel(1))));
        assertEquals("[NOT_RESPONSIBLE=null]", answers(get(OutgoingPutFlowRetryHandler.class), new OutgoingFlowPutRetryRequest(noCopyOnA, 1, 1, new Pubrel(1))));
        assertEquals("[NOT_RESPONSIBLE=null]", answers(get(OutgoingRemoveAllReplicationHandler.class), new OutgoingFlowRemoveAllRequest(noCopyOnA, 1)));
        // The refused remove left no flow for that key.
        assertEquals(Map.of(), flows.getFlow(noCopyOnA));
    }

    @Test
    void ringKeepsKeysOnTheirNodesWhenAnotherNodeLeaves() {
        ring.setNodes(List.of("A", "B", "C"));
        final String key = keyHeldBy(List.of("C", "A"));
        assertEquals("C", ring.getResponsibleNode(key));
        // Asking for five copies is capped at the three nodes on the ring.
        assertEquals(List.of("C", "A", "B"), ring.getReplicaNodes(key, 5));
        ring.setNodes(List.of("A", "C"));
        // After B leaves, the key stays on C with its copy on A.
        assertEquals(List.of("C", "A"), ring.getReplicaNodes(key, 1));
    }

    private <T> T get(final Class<T> type) {
        return node.getInstance(type);
    }

    private ClusterPublishHandler publishHandler() {
        return get(ClusterPublishHandler.class);
    }

    private String written() {
        // The cast selects String.valueOf(Object), which turns a missing frame into null, instead
        // of letting the generic result be taken as char[].
        return String.valueOf((Object) c1.readOutbound());
    }

    private static ClusterPublishRequest publish(final String clientId, final String uniqueId, final int maxQoS,
                                                 final boolean awaitDelivery, final boolean ignoreCache) {
        // Every request carries an EXACTLY_ONCE, retained publish with id 7, so the written frame
        // shows what the handler changed.
        return new ClusterPublishRequest(new InternalPublish("t", "x".getBytes(), QoS.EXACTLY_ONCE, true, 7, uniqueId),
                clientId, maxQoS, awaitDelivery, false, ignoreCache);
    }

    private String keyHeldBy(final List<String> nodes) {
        // Tries c0, c1 and so on until a key's responsible node and copy match the given nodes in
        // order.
        for (int i = 0; ; i++) {
            if (ring.getReplicaNodes("c" + i, 1).equals(nodes)) {
                return "c" + i;
            }
        }
    }

    /** Everything that the handler sends for one request. */
    private static <T> String answers(final RequestHandler<T> handler, final T request) {
        // Keeps every reply so that the string shows how many answers a request got.
        final List<Object> sent = new ArrayList<>();
        handler.handle(request, new ClusterResponse(new Response() {
            @Override
            public void send(final Object reply, final boolean isException) {
                sent.add(reply);
            }

            @Override
            public void send(final Message reply, final boolean isException) {
                // Replies sent as a JGroups Message are unwrapped to their object so both send
                // paths show alike.
                sent.add(reply.getObject());
            }
        }), "B");
        return sent.toString();
    }
}
