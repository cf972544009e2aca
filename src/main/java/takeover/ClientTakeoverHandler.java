/*
 * Handles a cluster takeover request for a client id by closing this node's channel for that
 * client, after marking the channel as taken over. The sender is always answered with a plain
 * result, whether or not a channel was found.
 */
package takeover;

import annotation.HandlerScope;
import clientrequest.ClientTakeoverRequest;
import connection.ClientConnections;
import handler.RequestHandler;
import response.ClusterResponse;
import util.ChannelAttributes;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.spi.annotations.NotNull;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@HandlerScope
public class ClientTakeoverHandler implements RequestHandler<ClientTakeoverRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientTakeoverHandler.class);

    private final ClientConnections clientConnections;

    @Inject
    public ClientTakeoverHandler(final ClientConnections clientConnections) {
        this.clientConnections = clientConnections;
    }

    @Override
    public void handle(@NotNull ClientTakeoverRequest request, @NotNull ClusterResponse response, @NotNull String senderIdentifier) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        logger.trace("Received client takeover request for client {}.", request.getClientId());

        // This runs before the answer, but the close is only started and not awaited, so the
        // sender may be answered while the channel is still closing.
        disconnectClient(request.getClientId());

        response.sendResult();
    }

    /**
     * A client id with no local channel leads to nothing being done here.
     */
    private void disconnectClient(final String clientId) {

        final Channel channel = clientConnections.getChannel(clientId);
        if (channel != null) {
            logger.debug("Disconnecting already connected client with id {} because another client connects with that id", clientId);
            // The attribute is set before close() is called, so it is already present on the
            // channel when the close begins.
            channel.attr(ChannelAttributes.TAKEN_OVER).set(true);
            channel.close();
        }
    }
}
