package nodeconfig;

import config.ConfigurationService;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The cluster part of the node's settings.
 */
@Singleton
public class ClusterSettings {

    private final Cluster cluster;

    @Inject
    ClusterSettings(final ConfigurationService configurationService) {
        this.cluster = new Cluster(new Replication(configurationService.getInt("cluster.replication.replica-count")));
    }

    public Cluster getCluster() {
        return cluster;
    }

    public record Cluster(Replication getReplication) {
    }

    /** How many nodes after the responsible one hold a copy of each key. */
    public record Replication(int getReplicaCount) {
    }
}
