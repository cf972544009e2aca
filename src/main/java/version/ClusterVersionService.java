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
        return memberVersions.values().stream()
                .anyMatch(memberVersion -> Runtime.Version.parse(memberVersion).compareTo(Runtime.Version.parse(version)) < 0);
    }

    public ListenableFuture<String> getNodeVersion(final String nodeId) {
        return Futures.immediateFuture(memberVersions.get(nodeId));
    }
}
