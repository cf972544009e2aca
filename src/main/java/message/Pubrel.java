package message;

import java.io.Serializable;

/**
 * A PUBREL: the release of a QoS 2 message id.
 */
public class Pubrel implements Serializable {

    private final int messageId;

    public Pubrel(final int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    @Override
    public String toString() {
        return "PUBREL(id=" + messageId + ")";
    }
}
