package publish;

import response.ClusterResponseCode;

import java.util.AbstractMap;
import java.util.Map;

/**
 * The outcome of a forwarded publish, with the response code that answers it.
 */
public enum PublishStatus {
    DELIVERED(ClusterResponseCode.OK),
    QUEUED(ClusterResponseCode.OK),
    NOT_CONNECTED(ClusterResponseCode.NOT_RESPONSIBLE),
    IN_PROGRESS(ClusterResponseCode.OK),
    MESSAGE_IDS_EXHAUSTED(ClusterResponseCode.OK),
    PERSISTENT_SESSION(ClusterResponseCode.DENIED);

    private final ClusterResponseCode responseCode;

    PublishStatus(final ClusterResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public ClusterResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * The answer in the form that nodes of 3.1.0 to 3.1.5 expect: code and status by name.
     */
    public Map.Entry<String, String> toLegacyResponse(final ClusterResponseCode code) {
        return new AbstractMap.SimpleImmutableEntry<>(code.name(), name());
    }
}
