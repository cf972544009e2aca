package handler;

import nodeconfig.NodeIdProvider;
import response.ClusterResponse;
import response.ClusterResponseCode;
import ring.NodeRing;

/**
 * Base of the handlers that act only on a node that is responsible for the request key, or that
 * holds a copy of it. Otherwise they answer NOT_RESPONSIBLE.
 */
public abstract class AbstractReplicationRequestHandler extends AbstractRequestHandler {

    private final NodeRing primaryRing;
    private final NodeRing secondaryRing;
    private final NodeIdProvider nodeIdProvider;
    private final int replicaCount;

    protected AbstractReplicationRequestHandler(final NodeRing primaryRing, final NodeRing secondaryRing,
                                                final NodeIdProvider nodeIdProvider, final int replicaCount) {
        this.primaryRing = primaryRing;
        this.secondaryRing = secondaryRing;
        this.nodeIdProvider = nodeIdProvider;
        this.replicaCount = replicaCount;
    }

    protected boolean checkResponsible(final String key, final ClusterResponse response, final Class<?> resultType) {
        return answerUnless(nodeIdProvider.getNodeId().equals(primaryRing.getResponsibleNode(key)), response);
    }

    /**
     * A node holds a copy when it does so on the current ring, or did so before the latest
     * membership change, since data is not moved.
     */
    protected boolean checkReplicaResponsible(final String key, final ClusterResponse response, final Class<?> resultType) {
        final String nodeId = nodeIdProvider.getNodeId();
        return answerUnless(primaryRing.getReplicaNodes(key, replicaCount).contains(nodeId)
                || secondaryRing.getReplicaNodes(key, replicaCount).contains(nodeId), response);
    }

    private boolean answerUnless(final boolean responsible, final ClusterResponse response) {
        if (!responsible) {
            response.sendResult(ClusterResponseCode.NOT_RESPONSIBLE);
        }
        return responsible;
    }
}
