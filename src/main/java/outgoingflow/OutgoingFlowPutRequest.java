package outgoingflow;

import java.io.Serializable;

/**
 * Puts one in-flight message, a publish or a PUBREL, into a client's outgoing flow under its id.
 */
public class OutgoingFlowPutRequest extends OutgoingFlowRequest {

    private final int messageId;
    private final Serializable message;

    public OutgoingFlowPutRequest(final String clientId, final long timestamp, final int messageId, final Serializable message) {
        super(clientId, timestamp);
        this.messageId = messageId;
        this.message = message;
    }

    public int getMessageId() {
        return messageId;
    }

    public Serializable getMessage() {
        return message;
    }
}
