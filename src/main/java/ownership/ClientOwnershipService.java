/*
 * Maps client ids to owner node ids. isOwner compares the stored owner with this node's own id,
 * for example true on A after setOwner("c1", "A").
 */
package ownership;

import nodeconfig.NodeIdProvider;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which node owns each client, that is, which node the client is connected to.
 */
@Singleton
public class ClientOwnershipService {

    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final NodeIdProvider nodeIdProvider;

    @Inject
    ClientOwnershipService(final NodeIdProvider nodeIdProvider) {
        this.nodeIdProvider = nodeIdProvider;
    }

    public boolean isOwner(final String clientId) {
        // For an unknown client, get returns null and the comparison gives false.
        return nodeIdProvider.getNodeId().equals(owners.get(clientId));
    }

    /**
     * A later call replaces the previous owner.
     */
    public void setOwner(final String clientId, final String nodeId) {
        owners.put(clientId, nodeId);
    }
}
