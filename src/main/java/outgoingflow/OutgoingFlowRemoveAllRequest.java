package outgoingflow;

/**
 * Removes every entry of a client's outgoing flow.
 */
public class OutgoingFlowRemoveAllRequest extends OutgoingFlowRequest {

    public OutgoingFlowRemoveAllRequest(final String clientId, final long timestamp) {
        super(clientId, timestamp);
    }
}
