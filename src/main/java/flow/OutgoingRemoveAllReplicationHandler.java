/*
 * Removes all replicated outgoing flow entries that a request describes, on a node that the base
 * class accepts as a replica holder for the request's key. After the check passes,
 * OutgoingMessageFlowPersistence.removeAll runs asynchronously, and its future and the request
 * timestamp go to respondWhenDone.
 */
package flow;

import annotation.HandlerScope;
import handler.AbstractReplicationRequestHandler;
import handler.RequestHandler;
import nodeconfig.ClusterSettings;
import nodeconfig.NodeIdProvider;
import outgoingflow.OutgoingFlowRemoveAllRequest;
import persistence.OutgoingMessageFlowPersistence;
import qualifier.Primary;
import qualifier.Secondary;
import response.ClusterResponse;
import ring.NodeRing;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.spi.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@HandlerScope
public class OutgoingRemoveAllReplicationHandler  extends AbstractReplicationRequestHandler implements RequestHandler<OutgoingFlowRemoveAllRequest> {

    private static final Logger logger = LoggerFactory.getLogger(OutgoingRemoveAllReplicationHandler.class);

    private final OutgoingMessageFlowPersistence persistence;

    @Inject
    public OutgoingRemoveAllReplicationHandler(final OutgoingMessageFlowPersistence persistence,
                                               @Primary final NodeRing primaryRing,
                                               @Secondary final NodeRing secondaryRing,
                                               final NodeIdProvider nodeIdProvider,
                                               final ClusterSettings clusterSettings) {
        // The replica count from the cluster settings, both rings and the node id provider
        // configure the base class's replica check.
        super(primaryRing, secondaryRing, nodeIdProvider, clusterSettings.getCluster().getReplication().getReplicaCount());
        this.persistence = persistence;
    }

    @Override
    public void handle(
            @NotNull final OutgoingFlowRemoveAllRequest request,
            @NotNull final ClusterResponse response,
            @NotNull final String senderIdentifier) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        logger.trace("Received outgoing message flow remove all replication request from node: {}", senderIdentifier);

        // This is the same replica check the retry handler uses; a false result ends handling
        // before anything is removed.
        if (!checkReplicaResponsible(request.getKey(), response, Void.class)) {
            return;
        }

        // Only the request reaches the store; the sender id is used for logging alone.
        final ListenableFuture<Void> future = persistence.removeAll(request);
        respondWhenDone(future, response, request.getTimestamp());
    }

}
