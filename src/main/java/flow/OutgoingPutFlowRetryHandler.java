/*
 * Applies a retried outgoing flow put on a node that the base class accepts as a replica holder
 * for the request's key. The request goes to OutgoingMessageFlowPersistence.putRetry without the
 * sender id. The returned future is handed, together with the request timestamp, to
 * respondWhenDone.
 */
package flow;

import annotation.HandlerScope;
import handler.AbstractReplicationRequestHandler;
import handler.RequestHandler;
import nodeconfig.ClusterSettings;
import nodeconfig.NodeIdProvider;
import outgoingflow.OutgoingFlowPutRetryRequest;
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
public class OutgoingPutFlowRetryHandler extends AbstractReplicationRequestHandler implements RequestHandler<OutgoingFlowPutRetryRequest> {

    private static final Logger logger = LoggerFactory.getLogger(OutgoingPutFlowRetryHandler.class);

    private final OutgoingMessageFlowPersistence persistence;

    @Inject
    public OutgoingPutFlowRetryHandler(final OutgoingMessageFlowPersistence persistence,
                                       @Primary final NodeRing primaryRing,
                                       @Secondary final NodeRing secondaryRing,
                                       final NodeIdProvider nodeIdProvider,
                                       final ClusterSettings clusterSettings) {
        // Both rings, the node id provider and the configured replica count go to the base class,
        // which uses them for checkReplicaResponsible.
        super(primaryRing, secondaryRing, nodeIdProvider, clusterSettings.getCluster().getReplication().getReplicaCount());
        this.persistence = persistence;
    }

    @Override
    public void handle(@NotNull final OutgoingFlowPutRetryRequest request, @NotNull final ClusterResponse response, @NotNull final String senderIdentifier) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        logger.trace("Received outgoing message flow put request for client {}.", request.getClientId());

        // On false the handler returns at once, writes nothing and sends nothing itself.
        if (!checkReplicaResponsible(request.getKey(), response, Void.class)) {
            return;
        }

        // The future is not awaited here; it is handed to respondWhenDone together with the
        // request timestamp.
        final ListenableFuture<Void> future = persistence.putRetry(request);
        respondWhenDone(future, response, request.getTimestamp());
    }
}
