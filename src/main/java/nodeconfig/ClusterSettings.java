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

    public static class Cluster {

        private final Replication replication;

        Cluster(final Replication replication) {
            this.replication = replication;
        }

        public Replication getReplication() {
            return replication;
        }
    }

    public static class Replication {

        private final int replicaCount;

        Replication(final int replicaCount) {
            this.replicaCount = replicaCount;
        }

        /** How many nodes after the responsible one hold a copy of each key. */
        public int getReplicaCount() {
            return replicaCount;
        }
    }
}
