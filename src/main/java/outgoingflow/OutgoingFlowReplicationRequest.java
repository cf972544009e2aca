package outgoingflow;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Carries a client's whole outgoing flow, by message id, to a node that keeps a copy of it.
 */
public class OutgoingFlowReplicationRequest extends OutgoingFlowRequest {

    private final TreeMap<Integer, Serializable> flow;

    public OutgoingFlowReplicationRequest(final String clientId, final long timestamp, final Map<Integer, Serializable> flow) {
        super(clientId, timestamp);
        this.flow = new TreeMap<>(flow);
    }

    public Map<Integer, Serializable> getFlow() {
        return flow;
    }
}
