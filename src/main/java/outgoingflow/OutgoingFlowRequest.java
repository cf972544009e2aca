package outgoingflow;

import java.io.Serializable;

/**
 * A request on a client's outgoing message flow. The client id is its key.
 */
public abstract class OutgoingFlowRequest implements Serializable {

    private final String clientId;
    private final long timestamp;

    protected OutgoingFlowRequest(final String clientId, final long timestamp) {
        this.clientId = clientId;
        this.timestamp = timestamp;
    }

    public String getClientId() {
        return clientId;
    }

    public String getKey() {
        return clientId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
