/*
 * Handles a PUBREL that another node forwards for a client. It is accepted only when this node
 * holds the client's channel or is the client's responsible node in the primary ring, and only
 * when the PUBREL's message id can be reserved in the client's id pool. An accepted PUBREL is
 * written to the local channel, or, with no channel, stored through
 * OutgoingMessageFlowPersistence; every other path answers without forwarding it.
 */
package cluster;

import annotation.HandlerScope;
import connection.ClientConnections;
import exception.NoMessageIdAvailableException;
import handler.RequestHandler;
import message.MessageIdPools;
import nodeconfig.NodeIdProvider;
import persistence.OutgoingMessageFlowPersistence;
import publishrequest.ClusterPubrelRequest;
import qualifier.Primary;
import response.ClusterResponse;
import response.ClusterResponseCode;
import ring.NodeRing;

import com.google.common.base.Preconditions;
import com.hivemq.spi.annotations.NotNull;

import io.netty.channel.Channel;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@HandlerScope
public class ClusterPubrelHandler implements RequestHandler<ClusterPubrelRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterPubrelHandler.class);

    private final NodeIdProvider nodeIdProvider;
    private final NodeRing nodeResolver;
    private final ClientConnections clientConnections;
    private final MessageIdPools messageIdPool;
    private final OutgoingMessageFlowPersistence persistence;

    @Inject
    public ClusterPubrelHandler(final NodeIdProvider nodeIdProvider,
                                @Primary final NodeRing nodeResolver,
                                final ClientConnections clientConnections,
                                final MessageIdPools messageIdPool,
                                final OutgoingMessageFlowPersistence persistence) {
        this.nodeIdProvider = nodeIdProvider;
        this.nodeResolver = nodeResolver;
        this.clientConnections = clientConnections;
        this.messageIdPool = messageIdPool;
        this.persistence = persistence;
    }

    @Override
    public void handle(
            @NotNull final ClusterPubrelRequest request,
            @NotNull final ClusterResponse response,
            @NotNull final String senderIdentifier) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        logger.trace("Received cluster PUBREL for client '{}' from node {}.", request.getClientId(), senderIdentifier);

        final Channel channel = clientConnections.getChannel(request.getClientId());

        final boolean thisIsClientOwner = nodeResolver.getResponsibleNode(request.getClientId()).equals(nodeIdProvider.getNodeId());

        // With neither a channel nor ring responsibility the sender gets NOT_RESPONSIBLE, and no
        // id is touched.
        if (channel == null && !thisIsClientOwner) {
            response.sendResult(ClusterResponseCode.NOT_RESPONSIBLE);
            return;
        }

        int mappedMessageId = 0;
        boolean messageIdAcquired = false;
        try {
            // Example: PUBREL id 7. If takeIfAvailable returns 7, the id is reserved. If it
            // returns 9, id 9 was handed out instead, so 9 goes back and the PUBREL is not
            // forwarded. An exhausted pool throws and is treated the same way.
            mappedMessageId = messageIdPool.forClient(request.getClientId()).takeIfAvailable(request.getPubrel().getMessageId());
            messageIdAcquired = mappedMessageId == request.getPubrel().getMessageId();
            if (!messageIdAcquired) {
                // another id was handed out, so it goes back to the pool
                messageIdPool.forClient(request.getClientId()).returnId(mappedMessageId);
            }
        } catch (final NoMessageIdAvailableException ex) {
            messageIdAcquired = false;
        }

        // An id that was not acquired gets the same no-argument sendResult() as the success path,
        // not NOT_RESPONSIBLE.
        if (!messageIdAcquired) {
            response.sendResult();
            return;
        }

        // A local channel is used in preference to persistence even when this node is the
        // responsible one, and writeAndFlush is not awaited before answering.
        if (channel != null) {
            channel.writeAndFlush(request.getPubrel());
        } else {
            persistence.putPubrel(request.getClientId(), request.getPubrel());
        }

        response.sendResult();
    }
}
