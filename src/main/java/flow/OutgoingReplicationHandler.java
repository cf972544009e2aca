/*
 * Applies a replication request for outgoing message flows without any responsibility check. Every
 * request that passes the null checks goes to OutgoingMessageFlowPersistence.replicate, and
 * respondWhenDone from AbstractRequestHandler gets the resulting future and the request timestamp.
 */
package flow;

import annotation.HandlerScope;
import handler.AbstractRequestHandler;
import handler.RequestHandler;
import outgoingflow.OutgoingFlowReplicationRequest;
import persistence.OutgoingMessageFlowPersistence;
import response.ClusterResponse;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.spi.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@HandlerScope
public class OutgoingReplicationHandler extends AbstractRequestHandler implements RequestHandler<OutgoingFlowReplicationRequest> {

    private static final Logger logger = LoggerFactory.getLogger(OutgoingReplicationHandler.class);

    private final OutgoingMessageFlowPersistence persistence;

    /**
     * No rings or replica count are needed, since this handler makes no responsibility check.
     */
    @Inject
    public OutgoingReplicationHandler(final OutgoingMessageFlowPersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public void handle(
            @NotNull final OutgoingFlowReplicationRequest request,
            @NotNull final ClusterResponse response,
            @NotNull final String senderIdentifier) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        logger.trace("Received outgoing message flow replication request from node: {}", senderIdentifier);

        // This method returns without waiting, and the future carries the outcome of the
        // replication.
        final ListenableFuture<Void> future = persistence.replicate(request);
        respondWhenDone(future, response, request.getTimestamp());
    }

}
