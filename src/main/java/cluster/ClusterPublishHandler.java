/*
 * Handles a PUBLISH that another cluster node forwards for one client, and answers the sender with
 * a response code and a PublishStatus. handle first checks a cache keyed by client id and publish
 * unique id. It then builds a copy to forward, with a capped QoS and a message id from the
 * client's pool. Next it branches on whether this node is responsible for the client in the node
 * ring, whether a local channel exists, what the ownership service reports and what the stored
 * session holds. Each outcome delivers to the channel, queues the copy or rejects it, and the
 * queue and reject paths return the taken message id to the pool. Every answer except the
 * awaited-delivery one goes through sendResponse, which picks the legacy or current response
 * format from the sender's version.
 */
package cluster;

import annotation.HandlerScope;
import callback.PublishDeliveryCallback;
import clientrequest.ClientOwnershipRequest;
import concurrent.FutureUtil;
import config.ConfigurationService;
import connection.ClientConnections;
import dispatch.ClusterMessageDispatcher;
import exception.NoMessageIdAvailableException;
import handler.RequestHandler;
import message.InternalPublish;
import message.MessageIdPools;
import ownership.ClientOwnershipService;
import publish.PublishStatus;
import publish.PublishWithFuture;
import publishrequest.ClusterPublishRequest;
import qualifier.Primary;
import queue.ClientQueue;
import response.ClusterResponse;
import response.ClusterResponseCode;
import ring.NodeRing;
import session.ClientSession;
import session.ClientSessionStore;
import util.ChannelAttributes;
import util.Exceptions;
import version.ClusterVersionService;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.spi.annotations.NotNull;
import com.hivemq.spi.message.QoS;

import io.netty.channel.Channel;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@HandlerScope
public class ClusterPublishHandler implements RequestHandler<ClusterPublishRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterPublishHandler.class);

    private final ClientSessionStore sessionStore;
    private final ClientQueue queue;
    private final ClientOwnershipService ownership;
    /**
     * Primary ring; maps a client id to the node id responsible for that client.
     */
    private final NodeRing nodeResolver;
    private final ClusterMessageDispatcher messageDispatcher;
    private final ClientConnections clientConnections;
    /**
     * Per-client pools of message ids: buildPublish takes an id, and the queue and reject paths
     * give it back.
     */
    private final MessageIdPools messageIdProvider;
    /**
     * Used only by sendResponse to choose the response format.
     */
    private final ClusterVersionService versionChecker;


    /**
     * Outcome of each handled publish, keyed "clientId_uniqueId". It holds IN_PROGRESS while
     * handling runs and the final status afterwards, so a resend of the same publish is answered
     * without delivering it again.
     */
    @VisibleForTesting
    final Cache<String, PublishStatus> cache;

    @Inject
    ClusterPublishHandler(final ClientSessionStore sessionStore,
                          final ClientQueue queue,
                          final ClientOwnershipService ownership,
                          @Primary final NodeRing nodeResolver,
                          final ClusterMessageDispatcher messageDispatcher,
                          final ClientConnections clientConnections,
                          final MessageIdPools messageIdProvider,
                          final ConfigurationService configurationService,
                          final ClusterVersionService versionChecker) {

        this.sessionStore = sessionStore;
        this.queue = queue;
        this.ownership = ownership;
        this.nodeResolver = nodeResolver;
        this.messageDispatcher = messageDispatcher;
        this.clientConnections = clientConnections;
        this.messageIdProvider = messageIdProvider;
        // Entries expire a configured number of seconds after their last read or write. The cache
        // holds at most the configured count of entries, and its concurrency level follows the
        // maximum cluster thread pool size.
        this.cache = CacheBuilder.newBuilder().expireAfterAccess(
                configurationService.getInt("cluster.publish_id_cache.duration"), TimeUnit.SECONDS)
                .maximumSize(configurationService.getLong("cluster.publish_id_cache-size")).recordStats()
                .concurrencyLevel(configurationService.getInt("cluster.thread-pool.size.maximum")).build();
        this.versionChecker = versionChecker;
    }

    @Override
    public void handle(
            @NotNull final ClusterPublishRequest publish,
            @NotNull final ClusterResponse response,
            @NotNull final String senderIdentifier) {

        Preconditions.checkNotNull(publish, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderIdentifier, "Sender must not be null");

        final String clientId = publish.getClientId();

        logger.trace("Received cluster PUBLISH for client '{}' from node {}.", clientId, senderIdentifier);

        // an already handled publish is answered from the cache unless the request asks to ignore it
        final String cacheKey = clientId + "_" + publish.getPublish().getUniqueId();
        // Example: client "sensor-1" with unique id "u17" gives the key "sensor-1_u17", and every
        // resend of that publish for that client maps to the same entry.
        final PublishStatus cached = cache.getIfPresent(cacheKey);

        // With ignoreCache set, the cached status is bypassed and the publish is handled again,
        // overwriting the entry.
        if (cached != null && !publish.isIgnoreCache()) {
            respondByState(publish, response, cached, senderIdentifier);
            return;
        }
        // Marking IN_PROGRESS before any work means a duplicate that arrives while this call runs
        // finds an entry. With awaitDelivery it is answered with IN_PROGRESS's own response code,
        // otherwise with OK/DELIVERED.
        cache.put(cacheKey, PublishStatus.IN_PROGRESS);

        final InternalPublish forwardPublish;
        try {
            forwardPublish = buildPublish(publish);
        } catch (final NoMessageIdAvailableException ex) {
            // No id was taken, so there is nothing to return to the pool; the status is cached and
            // sent with OK, not with an error code.
            cache.put(cacheKey, PublishStatus.MESSAGE_IDS_EXHAUSTED);
            sendResponse(response, ClusterResponseCode.OK, PublishStatus.MESSAGE_IDS_EXHAUSTED, senderIdentifier);
            return;
        }

        // The node id responsible for the client is compared with the local id from the
        // dispatcher.
        final String clientOwnerNodeId = nodeResolver.getResponsibleNode(clientId);
        final boolean thisIsClientOwner = clientOwnerNodeId.equals(messageDispatcher.getLocalNodeId());
        // QoS 0 copies are never queued: both queueing branches below require qoS0 to be false.
        final boolean qoS0 = forwardPublish.getQoS() == QoS.AT_MOST_ONCE;

        // A non-null channel means the client has a connection on this node, whether or not this
        // node is the responsible one.
        final Channel channel = clientConnections.getChannel(clientId);
        final boolean isConnected = channel != null;

        // This node is neither responsible nor holding the client. The responsible node gets an
        // ownership request naming this node, the return value of send is not used, and the sender
        // gets NOT_RESPONSIBLE.
        if (!thisIsClientOwner && !isConnected) {
            final ClientOwnershipRequest ownershipRequest = new ClientOwnershipRequest(clientId, this.messageDispatcher.getLocalNodeId());
            messageDispatcher.send(ownershipRequest, clientOwnerNodeId, Void.class);

            invalidateAndReject(forwardPublish, response, clientId, cacheKey, senderIdentifier);
            return;
        }

        // True only when the channel exists and its CONNECTED attribute is true.
        final boolean clientTakeover  = isClientTakenOver(channel);

        // Past the previous check a non-responsible node has a channel, so this branch rejects a
        // local channel that is not marked connected.
        if (!thisIsClientOwner && !clientTakeover) {
            invalidateAndReject(forwardPublish, response, clientId, cacheKey, senderIdentifier);
            return;
        }

        if (!thisIsClientOwner && clientTakeover) {
           deliverToChannel(publish, forwardPublish, response, channel, cacheKey, senderIdentifier);
           return;
        }

        // From here on this node is the responsible one. If the ownership service does not list it
        // as owner, QoS 1 and 2 copies are queued, while QoS 0 falls through.
        if (!ownership.isOwner(clientId) && !qoS0) {
            queueForOfflineClient(forwardPublish, response, clientId, cacheKey, senderIdentifier);
            return;
        }
        // A responsible node with a connected channel delivers directly.
        if (isConnected && clientTakeover) {
            deliverToChannel(publish, forwardPublish, response, channel, cacheKey, senderIdentifier);
            return;
        }

        // Reaching here means there is no connected channel: either none exists, or it is not
        // marked connected.
        final ClientSession session = sessionStore.getSession(clientId);

        final boolean sessionActive = session != null && session.isActive();
        // An active session with no local channel to deliver on is answered NOT_RESPONSIBLE.
        if (sessionActive && !isConnected) {
            invalidateAndReject(forwardPublish, response, clientId, cacheKey, senderIdentifier);
            return;
        }

        // With no connected channel there is nothing to await. The id goes back, the entry is
        // dropped so a retry is handled afresh, and the sender gets DENIED with
        // PERSISTENT_SESSION.
        if (publish.isAwaitDelivery()) {
            messageIdProvider.forClient(clientId).returnId(forwardPublish.getMessageId());
            cache.invalidate(cacheKey);
            sendResponse(response, ClusterResponseCode.DENIED, PublishStatus.PERSISTENT_SESSION, senderIdentifier);
            return;
        }

        // A missing session counts as not persistent.
        final boolean persistentSession = session != null && session.isPersistent();
        if (persistentSession && !qoS0) {
            queueForOfflineClient(forwardPublish, response, clientId, cacheKey, senderIdentifier);
            return;
        }

        // The remaining cases (QoS 0, or a session that is not persistent) are answered as
        // DELIVERED without the copy being queued or written anywhere.
        cache.put(cacheKey, PublishStatus.DELIVERED);
        sendResponse(response, ClusterResponseCode.OK, PublishStatus.DELIVERED, senderIdentifier);
    }

    /**
     * Builds the publish to forward with InternalPublish.copyOf from the request's publish, then
     * sets retain, QoS and message id on the result. A pool exhausted of ids propagates
     * NoMessageIdAvailableException to handle.
     */
    private InternalPublish buildPublish(ClusterPublishRequest publish) throws NoMessageIdAvailableException {
        final InternalPublish forwardPublish = InternalPublish.copyOf(publish.getPublish());

        // forwarded publishes never carry the retain flag
        forwardPublish.setRetain(false);

        // the QoS is capped at the maximum QoS of the request
        final int maximumQoS = Math.min(forwardPublish.getQoS().getQosNumber(), publish.getMaxQoS());
        // Example: a QoS 2 publish with a request maximum of 1 gives min(2, 1) = 1, so QoS 1 with
        // a pool id. A maximum of 0 gives QoS 0 and id 0, and no pool is touched.
        forwardPublish.setQoS(QoS.valueOf(maximumQoS));

        if (maximumQoS > 0) {
            //Qos 1, 2 will get a freshly started messageId or keep the given messageId.
            forwardPublish.setMessageId(computeMessageId(publish, forwardPublish));
        } else {
            //Qos 0 will get a messageId of 0 since qos0 needs no messageId
            forwardPublish.setMessageId(0);
        }
        return forwardPublish;
    }

    /**
     * Answers a resend from its cached status. Only senders awaiting delivery see the real state:
     * NOT_CONNECTED maps to NOT_RESPONSIBLE, the code invalidateAndReject sends, and other states
     * use their own response code. Any other sender is told OK/DELIVERED whatever the cached
     * state, including IN_PROGRESS or QUEUED.
     */
    private void respondByState(ClusterPublishRequest publish, ClusterResponse response, PublishStatus state, String senderIdentifier) {
        if (publish.isAwaitDelivery()) {
            if (state == PublishStatus.NOT_CONNECTED) {
                sendResponse(response, ClusterResponseCode.NOT_RESPONSIBLE, state, senderIdentifier);
            } else {
                sendResponse(response, state.getResponseCode(), state, senderIdentifier);
            }

        } else {
            sendResponse(response, ClusterResponseCode.OK, PublishStatus.DELIVERED, senderIdentifier);
        }
    }

    /**
     * Without keepMessageId the client's pool hands out its next free id. With it, the pool is
     * asked for the publish's existing id through takeIfAvailable, and the returned value is used
     * as is. Both calls may throw NoMessageIdAvailableException, which handle turns into
     * MESSAGE_IDS_EXHAUSTED.
     */
    private int computeMessageId(final ClusterPublishRequest publish, final InternalPublish forwardPublish) throws NoMessageIdAvailableException {
        if (!publish.isKeepMessageId()) {
            return messageIdProvider.forClient(publish.getClientId()).takeNextId();
        } else {
            return messageIdProvider.forClient(publish.getClientId()).takeIfAvailable(forwardPublish.getMessageId());
        }
    }

    /**
     * Both callers check qoS0 first, so only QoS 1 and 2 copies arrive here. The pool id is
     * returned before queue.add, and QUEUED is cached so that a resend is answered from the cache
     * rather than queued twice.
     */
    private void queueForOfflineClient(@NotNull final InternalPublish publish, @NotNull final ClusterResponse response, final String clientId, final String cacheKey, final String senderIdentifier) {
        messageIdProvider.forClient(clientId).returnId(publish.getMessageId());
        queue.add(clientId, publish);
        cache.put(cacheKey, PublishStatus.QUEUED);
        sendResponse(response, ClusterResponseCode.OK, PublishStatus.QUEUED, senderIdentifier);
    }

    /**
     * Shared reject path; the sender always gets NOT_RESPONSIBLE with NOT_CONNECTED.
     */
    private void invalidateAndReject(@NotNull final InternalPublish publish, @NotNull final ClusterResponse response, final String clientId, final String cacheKey, final String senderIdentifier) {
        // The id taken in buildPublish goes back to the pool, and the entry is removed so a retry
        // is processed again rather than answered from the cache.
        messageIdProvider.forClient(clientId).returnId(publish.getMessageId());
        cache.invalidate(cacheKey);
        sendResponse(response, ClusterResponseCode.NOT_RESPONSIBLE, PublishStatus.NOT_CONNECTED, senderIdentifier);
    }

    /**
     * Without awaitDelivery, the entry is set to DELIVERED and the sender answered before the
     * publish is fired into the channel pipeline as a user event, so the answer does not depend on
     * the write. With awaitDelivery, the publish travels with a SettableFuture, and
     * PublishDeliveryCallback gets the cache key, response and cache to act when that future
     * completes. Until then the entry stays IN_PROGRESS, and this path does not use sendResponse.
     */
    private void deliverToChannel(@NotNull final ClusterPublishRequest publish, final InternalPublish forwardPublish, @NotNull final ClusterResponse response,  final Channel channel, final String cacheKey, final String senderIdentifier) {
        if (!publish.isAwaitDelivery()) {
            cache.put(cacheKey, PublishStatus.DELIVERED);
            sendResponse(response, ClusterResponseCode.OK, PublishStatus.DELIVERED, senderIdentifier);
            channel.pipeline().fireUserEventTriggered(forwardPublish);
        } else {
            final SettableFuture<PublishStatus> future = SettableFuture.create();
            channel.pipeline().fireUserEventTriggered(new PublishWithFuture(forwardPublish, future, true));
            FutureUtil.addCallback(future, new PublishDeliveryCallback(cacheKey, response, cache));
        }
    }

    /**
     * The attribute may be unset, and null counts as false; a null channel also gives false.
     */
    private boolean isClientTakenOver(final Channel channel){
        final Boolean clientTakeover = channel != null ? channel.attr(ChannelAttributes.CONNECTED).get() : Boolean.FALSE;
        return clientTakeover != null ? clientTakeover : false;
    }

    /**
     * When no older node is present in the cluster, the result goes out at once in the current
     * form.
     */
    private void sendResponse(final ClusterResponse response, final ClusterResponseCode responseType, final PublishStatus state, final String senderIdentifier){

        // nodes running 3.1.0 to 3.1.5 get the legacy response format
        if (versionChecker.isOlderVersionPresent("3.1.6")) {
            // The sender's version is looked up asynchronously and the answer is sent from the
            // callback. On lookup failure, the answer is sent in the current form.
            FutureUtil.addCallback(versionChecker.getNodeVersion(senderIdentifier), new FutureCallback<String>() {
                @Override
                public void onSuccess(@Nullable final String result) {
                    handleVersion(result, response, responseType, state);
                }

                @Override
                public void onFailure(final Throwable t) {
                    // The failure is reported through Exceptions.handleFailure and null is passed
                    // on, which handleVersion answers in the current format.
                    Exceptions.handleFailure("Failed to request cluster node version.", t);
                    handleVersion(null, response, responseType, state);
                }
            });
        } else {
            response.sendResult(responseType, state);
        }
    }

    /**
     * Matches the sender's version string by prefix: a version starting with 3.1.0 through 3.1.5
     * gets state.toLegacyResponse(responseType) sent on the underlying response. Null, or a
     * version such as "3.1.6", gets sendResult. Errors while sending are logged and not rethrown.
     */
    private void handleVersion(final String version, final ClusterResponse response, final ClusterResponseCode responseType, final PublishStatus state){
        try {
            if (version != null && (version.startsWith("3.1.5") || version.startsWith("3.1.4") || version.startsWith("3.1.3") || version.startsWith("3.1.2") || version.startsWith("3.1.1") || version.startsWith("3.1.0"))) {
                response.getResponse().send(state.toLegacyResponse(responseType), false);
            } else {
                response.sendResult(responseType, state);
            }
        } catch (Exception e) {
            logger.error("Exception while sending cluster publish response to older hivemq version.", e);
        }
    }
}
