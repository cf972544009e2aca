package ring;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A consistent-hash ring of node ids. A key belongs to the first node at or after the key's hash;
 * the nodes after that one hold its copies.
 */
public class NodeRing {

    private volatile NavigableMap<Integer, String> ring = new TreeMap<>();

    public void setNodes(final Collection<String> nodeIds) {
        final NavigableMap<Integer, String> newRing = new TreeMap<>();
        nodeIds.forEach(nodeId -> newRing.put(hash(nodeId), nodeId));
        ring = newRing;
    }

    public Collection<String> getNodes() {
        return ring.values();
    }

    public String getResponsibleNode(final String key) {
        final List<String> nodes = getReplicaNodes(key, 0);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The responsible node for the key, then the next replicaCount nodes on the ring. */
    public List<String> getReplicaNodes(final String key, final int replicaCount) {
        final NavigableMap<Integer, String> nodes = ring;
        final int keyHash = hash(key);
        final List<String> replicas = new ArrayList<>(nodes.tailMap(keyHash, true).values());
        replicas.addAll(nodes.headMap(keyHash, false).values());
        return replicas.subList(0, Math.min(replicaCount + 1, replicas.size()));
    }

    private static int hash(final String value) {
        return Hashing.murmur3_32_fixed().hashString(value, StandardCharsets.UTF_8).asInt();
    }
}
