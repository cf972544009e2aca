package version;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Singleton;

import java.util.Map;

/**
 * The versions that the current cluster members run, by node id. They reach this node with the
 * membership.
 */
@Singleton
public class ClusterVersionService {

    private volatile Map<String, String> memberVersions = Map.of();

    public void setMemberVersions(final Map<String, String> memberVersions) {
        this.memberVersions = Map.copyOf(memberVersions);
    }

    public boolean isOlderVersionPresent(final String version) {
        return memberVersions.values().stream().anyMatch(memberVersion -> compare(memberVersion, version) < 0);
    }

    public ListenableFuture<String> getNodeVersion(final String nodeId) {
        return Futures.immediateFuture(memberVersions.get(nodeId));
    }

    /** Compares versions by their numbers, so that "3.1.10" is newer than "3.1.9". */
    private static int compare(final String first, final String second) {
        final String[] firstParts = first.split("\\D+");
        final String[] secondParts = second.split("\\D+");
        for (int i = 0; i < Math.min(firstParts.length, secondParts.length); i++) {
            final int difference = Integer.compare(Integer.parseInt(firstParts[i]), Integer.parseInt(secondParts[i]));
            if (difference != 0) {
                return difference;
            }
        }
        return Integer.compare(firstParts.length, secondParts.length);
    }
}
