/*
 * Runs this node's JGroups channel. send finds a member by its node name and relays the reply
 * through a Guava future. Incoming requests reach the two-argument handle, which picks a handler
 * by the request's exact class. viewAccepted updates the rings and the member versions on each
 * membership change. Handlers must be registered before start, and start must run before send or
 * stop, because the channel is created there.
 */
package dispatch;

import config.ConfigurationService;
import handler.RequestHandler;
import nodeconfig.NodeIdProvider;
import qualifier.Primary;
import qualifier.Secondary;
import response.ClusterResponse;
import response.ClusterResponseCode;
import ring.NodeRing;
import version.ClusterVersionService;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ObjectMessage;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.Response;
import org.jgroups.util.ExtendedUUID;
import org.jgroups.util.NameCache;
import org.jgroups.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node's part of the cluster, on a JGroups channel: sends requests to other nodes, hands each
 * incoming request to the handler registered for its type, and keeps the rings and the member
 * versions current from the membership. A node's address carries its version.
 */
@Singleton
public class ClusterMessageDispatcher implements org.jgroups.blocks.RequestHandler, Receiver {

    private static final Logger logger = LoggerFactory.getLogger(ClusterMessageDispatcher.class);
    private static final String VERSION_KEY = "version";
    /**
     * After this time a sent request's future fails instead of waiting for a reply.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 10_000;

    /**
     * Keyed by exact runtime class, so OutgoingFlowPutRetryRequest needs its own entry even though
     * it extends OutgoingFlowPutRequest.
     */
    private final Map<Class<?>, RequestHandler<?>> handlers = new ConcurrentHashMap<>();
    private final ConfigurationService configurationService;
    private final NodeIdProvider nodeIdProvider;
    private final NodeRing primaryRing;
    private final NodeRing secondaryRing;
    private final ClusterVersionService versionService;
    /**
     * Null until start runs.
     */
    private JChannel channel;
    private MessageDispatcher dispatcher;

    @Inject
    ClusterMessageDispatcher(final ConfigurationService configurationService, final NodeIdProvider nodeIdProvider,
                             @Primary final NodeRing primaryRing, @Secondary final NodeRing secondaryRing,
                             final ClusterVersionService versionService) {
        this.configurationService = configurationService;
        this.nodeIdProvider = nodeIdProvider;
        this.primaryRing = primaryRing;
        this.secondaryRing = secondaryRing;
        this.versionService = versionService;
    }

    /**
     * A second registration for the same type replaces the first.
     */
    public <T> void register(final Class<T> requestType, final RequestHandler<? super T> handler) {
        handlers.put(requestType, handler);
    }

    /** Joins the cluster with the stack of cluster-stack.xml, its placeholders filled from the settings. */
    public void start() throws Exception {
        String stack;
        try (InputStream in = ClusterMessageDispatcher.class.getResourceAsStream("/cluster-stack.xml")) {
            stack = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Replaces each ${key} with its setting; for example, ${cluster.port} becomes 7801 on B.
        // Placeholders with no matching setting stay as written.
        for (final Map.Entry<Object, Object> setting : configurationService.getAll().entrySet()) {
            stack = stack.replace("${" + setting.getKey() + "}", setting.getValue().toString());
        }
        final byte[] version = Util.stringToBytes(configurationService.getString("node.version"));
        // Names the channel after the node id so that NameCache maps addresses to node ids for
        // send and handle. The address generator stores the version bytes in each new address, and
        // viewAccepted reads them back.
        channel = new JChannel(new ByteArrayInputStream(stack.getBytes(StandardCharsets.UTF_8))).name(getLocalNodeId())
                .addAddressGenerator(() -> ExtendedUUID.randomUUID(getLocalNodeId()).put(VERSION_KEY, version));
        // With asynchronous dispatching, requests arrive through handle(Message, Response), so a
        // handler can answer later, for example when a persistence future completes.
        dispatcher = new MessageDispatcher(channel, this).setReceiver(this).asyncDispatching(true);
        channel.connect("cluster");
    }

    public void stop() {
        channel.close();
    }

    public String getLocalNodeId() {
        return nodeIdProvider.getNodeId();
    }

    /** Sends a request to a node; the future gives its answer: a response code and a value. */
    public <T> ListenableFuture<Map.Entry<ClusterResponseCode, T>> send(final Serializable request, final String nodeId, final Class<T> resultType) {
        final SettableFuture<Map.Entry<ClusterResponseCode, T>> answer = SettableFuture.create();
        // Takes the first member of the current view whose logical name equals nodeId.
        final Address address = channel.getView().getMembers().stream()
                .filter(member -> nodeId.equals(NameCache.get(member))).findFirst().orElse(null);
        try {
            // Thrown inside the try, so the caller gets a failed future instead of an exception.
            if (address == null) {
                throw new IllegalArgumentException("Node " + nodeId + " is not a cluster member");
            }
            // SYNC waits for the target's reply, bounded by the timeout. The resulting completion
            // is copied onto the Guava future.
            dispatcher.<Map.Entry<ClusterResponseCode, T>>sendMessageWithFuture(new ObjectMessage(address, request),
                    RequestOptions.SYNC().timeout(REQUEST_TIMEOUT_MILLIS)).whenComplete((result, failure) -> {
                        if (failure != null) {
                            answer.setException(failure);
                        } else {
                            answer.set(result);
                        }
                    });
        } catch (final Exception e) {
            answer.setException(e);
        }
        return answer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(final Message message, final Response response) {
        final Object request = message.getObject();
        final RequestHandler<Object> handler = (RequestHandler<Object>) handlers.get(request.getClass());
        if (handler == null) {
            // An unregistered type is still answered, so the sender is not left waiting until the
            // timeout.
            new ClusterResponse(response).sendResult(ClusterResponseCode.FAILED);
            return;
        }
        // The sender is identified by the node name of the message's source address.
        handler.handle(request, new ClusterResponse(response), NameCache.get(message.getSrc()));
    }

    @Override
    public Object handle(final Message message) {
        // With asynchronous dispatching on, requests come through the two-argument handle, and
        // this form throws.
        throw new UnsupportedOperationException();
    }

    /** The members before this change stay on the secondary ring, since data is not moved. */
    @Override
    public void viewAccepted(final View view) {
        // A LinkedHashMap keeps the members in view order for the ring and the log.
        final Map<String, String> memberVersions = new LinkedHashMap<>();
        for (final Address member : view.getMembers()) {
            memberVersions.put(NameCache.get(member), Util.bytesToString(((ExtendedUUID) member).get(VERSION_KEY)));
        }
        // Copies the old primary membership into the secondary ring before the primary is
        // replaced. For example, a view change from A,B to A,B,C leaves the secondary ring as
        // {A,B} and the primary ring as {A,B,C}. In the other order, both rings would hold the new
        // view.
        secondaryRing.setNodes(primaryRing.getNodes());
        primaryRing.setNodes(memberVersions.keySet());
        versionService.setMemberVersions(memberVersions);
        logger.info("Cluster members: {}", memberVersions);
    }
}
