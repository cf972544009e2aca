/*
 * Starts nodes A and B in one JVM and sets up client c1 on A with a channel, a session and an
 * ownership record. It then sends, from B to A, one request of each type that ClusterNode
 * registers, and prints each answer. showChannel prints what c1's channel received after a publish
 * or PUBREL, and showFlow prints A's stored outgoing flow after each flow request. send routes
 * every request through B's dispatcher and blocks until the answer arrives. The finally block
 * closes both nodes' cluster channels, also when a send throws.
 */
import clientrequest.ClientTakeoverRequest;
import connection.ClientConnections;
import connection.PublishDeliveryHandler;
import dispatch.ClusterMessageDispatcher;
import message.InternalPublish;
import message.Pubrel;
import node.ClusterNode;
import outgoingflow.OutgoingFlowPutRequest;
import outgoingflow.OutgoingFlowPutRetryRequest;
import outgoingflow.OutgoingFlowRemoveAllRequest;
import outgoingflow.OutgoingFlowReplicationRequest;
import ownership.ClientOwnershipService;
import persistence.OutgoingMessageFlowPersistence;
import publishrequest.ClusterPublishRequest;
import publishrequest.ClusterPubrelRequest;
import session.ClientSession;
import session.ClientSessionStore;
import util.ChannelAttributes;

import com.google.inject.Injector;
import com.hivemq.spi.message.QoS;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.Serializable;
import java.util.Map;

/**
 * Runs every job across two nodes, A and B, in one JVM. The EmbeddedChannel stands for client
 * c1's MQTT connection on A, whose listener is not part of this code; B sends the requests.
 */
public final class ClusterExample {

    /**
     * The pipeline holds only PublishDeliveryHandler, so each publish handed to the channel as a
     * user event lands in its outbound queue, which showChannel reads.
     */
    private static final EmbeddedChannel c1 = new EmbeddedChannel(new PublishDeliveryHandler());
    private static Injector nodeA;
    private static Injector nodeB;

    public static void main(final String[] args) throws Exception {
        nodeA = ClusterNode.start(Map.of("node.id", "A"));
        // B overrides cluster.port, while A keeps the value shipped in node.properties.
        nodeB = ClusterNode.start(Map.of("node.id", "B", "cluster.port", "7801"));
        try {
            c1.attr(ChannelAttributes.CONNECTED).set(true);
            nodeA.getInstance(ClientConnections.class).register("c1", c1);
            nodeA.getInstance(ClientSessionStore.class).putSession("c1", new ClientSession(true, false));
            // A's node.id is "A", so A's isOwner("c1") returns true from here on.
            nodeA.getInstance(ClientOwnershipService.class).setOwner("c1", "A");

            // QoS 2 publish with message id 7 and unique id "p1", reused by several requests
            // below.
            final InternalPublish publish = new InternalPublish("sensors/1", "21.5".getBytes(), QoS.EXACTLY_ONCE, true, 7, "p1");
            final ClusterPublishRequest request = new ClusterPublishRequest(publish, "c1", 1, false, false, false);
            send("QoS 2 publish for c1, maximum QoS 1", request, "A");
            showChannel();
            // The same request object again, to show how a repeated publish is answered.
            send("the same publish again", request, "A");
            showChannel();
            send("QoS 1 publish for c1 that awaits delivery", new ClusterPublishRequest(
                    new InternalPublish("sensors/2", "on".getBytes(), QoS.AT_LEAST_ONCE, false, 0, "p2"), "c1", 2, true, false, false), "A");
            showChannel();
            // c6 has no channel, session or owner record on A.
            send("publish for c6, which no node holds", new ClusterPublishRequest(publish, "c6", 1, false, false, false), "A");

            send("PUBREL 5 for c1", new ClusterPubrelRequest("c1", new Pubrel(5)), "A");
            showChannel();

            send("outgoing flow put of id 1, timestamp 1000", new OutgoingFlowPutRequest("c1", 1000, 1, publish), "A");
            showFlow();
            send("put retry of id 2, timestamp 2000", new OutgoingFlowPutRetryRequest("c1", 2000, 2, new Pubrel(2)), "A");
            showFlow();
            send("remove-all, timestamp 3000", new OutgoingFlowRemoveAllRequest("c1", 3000), "A");
            showFlow();
            send("replication of the flow {3=PUBREL 3}, timestamp 4000",
                    new OutgoingFlowReplicationRequest("c1", 4000, Map.of(3, new Pubrel(3))), "A");
            showFlow();
            // Sent to B itself, which the label marks as not responsible for c1's key.
            send("outgoing flow put to a node that is not responsible", new OutgoingFlowPutRequest("c1", 5000, 4, publish), "B");

            send("takeover of c1", new ClientTakeoverRequest("c1"), "A");
            System.out.println("  c1's channel open: " + c1.isOpen() + ", TAKEN_OVER: " + c1.attr(ChannelAttributes.TAKEN_OVER).get());
        } finally {
            nodeA.getInstance(ClusterMessageDispatcher.class).stop();
            nodeB.getInstance(ClusterMessageDispatcher.class).stop();
        }
    }

    /** Waits a second at most, since a publish that is not awaited is answered before it is written. */
    private static void showChannel() throws InterruptedException {
        // Polls up to 50 times, 20 ms apart, so it waits about a second at most and stops as soon
        // as something is written. readOutbound returns null if nothing arrived.
        for (int i = 0; i < 50 && c1.outboundMessages().isEmpty(); i++) {
            Thread.sleep(20);
        }
        System.out.println("  c1's channel received: " + c1.readOutbound());
    }

    private static void showFlow() {
        System.out.println("  A's flow of c1: " + nodeA.getInstance(OutgoingMessageFlowPersistence.class).getFlow("c1"));
    }

    /**
     * The request always leaves from B. get() blocks until A answers or the dispatcher's 10 s
     * timeout fails the future. Object.class leaves the returned value untyped, so only its
     * toString is printed.
     */
    private static void send(final String what, final Serializable request, final String nodeId) throws Exception {
        System.out.println(what + ", to " + nodeId + ": "
                + nodeB.getInstance(ClusterMessageDispatcher.class).send(request, nodeId, Object.class).get());
    }
}
