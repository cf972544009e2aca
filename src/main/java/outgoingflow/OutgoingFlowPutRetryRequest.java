package outgoingflow;

import java.io.Serializable;

/**
 * A put sent again, to the nodes that hold a copy of the client's flow.
 */
public class OutgoingFlowPutRetryRequest extends OutgoingFlowPutRequest {

    public OutgoingFlowPutRetryRequest(final String clientId, final long timestamp, final int messageId, final Serializable message) {
        super(clientId, timestamp, messageId, message);
    }
}
