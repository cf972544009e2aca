/*
 * Carries a publish between nodes as a serializable value. Topic, payload and unique id are fixed,
 * while QoS, retain and message id can be changed on a copy made for delivery.
 */
package message;

import com.hivemq.spi.message.QoS;

import java.io.Serializable;

/**
 * A publish as the broker passes it on: topic, payload, QoS, retain flag, message id and the
 * unique id that tells one publish from another across the cluster.
 */
public class InternalPublish implements Serializable {

    private final String topic;
    private final byte[] payload;
    /**
     * QoS, retain and message id are mutable so a copy can take a lower QoS or a new id without
     * touching the original.
     */
    private QoS qos;
    private boolean retain;
    private int messageId;
    private final String uniqueId;

    public InternalPublish(final String topic, final byte[] payload, final QoS qos, final boolean retain,
                           final int messageId, final String uniqueId) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.retain = retain;
        this.messageId = messageId;
        this.uniqueId = uniqueId;
    }

    /**
     * The copy has its own QoS, retain and id fields but shares the same payload array.
     */
    public static InternalPublish copyOf(final InternalPublish publish) {
        return new InternalPublish(publish.topic, publish.payload, publish.qos, publish.retain, publish.messageId, publish.uniqueId);
    }

    public QoS getQoS() {
        return qos;
    }

    public void setQoS(final QoS qos) {
        this.qos = qos;
    }

    public void setRetain(final boolean retain) {
        this.retain = retain;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(final int messageId) {
        this.messageId = messageId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        // The payload is decoded with the platform's default charset.
        return "PUBLISH(" + topic + ", " + new String(payload) + ", " + qos + ", retain=" + retain + ", id=" + messageId + ")";
    }
}
