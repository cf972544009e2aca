package nodeconfig;

import config.ConfigurationService;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * This node's id in the cluster, from the node.id setting.
 */
@Singleton
public class NodeIdProvider {

    private final String nodeId;

    @Inject
    NodeIdProvider(final ConfigurationService configurationService) {
        this.nodeId = configurationService.getString("node.id");
    }

    public String getNodeId() {
        return nodeId;
    }
}
