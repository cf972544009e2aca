/*
 * Stores an outgoing message flow entry on a node that the base class accepts as responsible for
 * the request's key. handle runs that check, passes the request and the sending node's id to
 * OutgoingMessageFlowPersistence.put, and hands the resulting future and the request timestamp to
 * respondWhenDone.
 */
package flow;

import annotation.HandlerScope;
import handler.AbstractReplicationRequestHandler;
import handler.RequestHandler;
import nodeconfig.ClusterSettings;
import nodeconfig.NodeIdProvider;
import outgoingflow.OutgoingFlowPutRequest;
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
public class OutgoingPutFlowHandler extends AbstractReplicationRequestHandler implements RequestHandler<OutgoingFlowPutRequest> {

    private static final Logger logger = LoggerFactory.getLogger(OutgoingPutFlowHandler.class);

    final OutgoingMessageFlowPersistence persistence;

    @Inject
    public OutgoingPutFlowHandler(final OutgoingMessageFlowPersistence persistence,
                                  @Primary final NodeRing primaryRing,
                                  @Secondary final NodeRing secondaryRing,
                                  final NodeIdProvider nodeIdProvider,
                                  final ClusterSettings clusterSettings) {
        // The base class receives both rings, the local node id provider and the configured
        // replica count for its responsibility checks.
        super(primaryRing, secondaryRing, nodeIdProvider, clusterSettings.getCluster().getReplication().getReplicaCount());
        this.persistence = persistence;
    }

    @Override
    public void handle(@NotNull final OutgoingFlowPutRequest request, @NotNull final ClusterResponse response, @NotNull final String senderIdentifier) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        logger.trace("Received outgoing message flow put request for client {}.", request.getClientId());

        // Unlike the retry and remove-all handlers, this one uses checkResponsible rather than
        // checkReplicaResponsible. When the check returns false, nothing is written and this
        // method sends no answer itself.
        if (!checkResponsible(request.getKey(), response, Void.class)) {
            return;
        }

        // The sender id travels with the request into the store, and this method does not wait on
        // the future.
        final ListenableFuture<Void> future = persistence.put(request, senderIdentifier);
        respondWhenDone(future, response, request.getTimestamp());
    }
}
