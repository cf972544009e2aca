/*
 * Carries a forwarded publish, its target client and handling flags between nodes, with all state
 * in final fields set at construction.
 */
package publishrequest;

import message.InternalPublish;

import java.io.Serializable;

/**
 * A publish that another node forwards for a client of this node, with how it is to be handled.
 */
public class ClusterPublishRequest implements Serializable {

    private final InternalPublish publish;
    private final String clientId;
    /**
     * Caps the delivered QoS: in HandlersTest, an EXACTLY_ONCE publish sent with maxQoS 1 is
     * written as AT_LEAST_ONCE.
     */
    private final int maxQoS;
    private final boolean awaitDelivery;
    private final boolean keepMessageId;
    /**
     * When true, a repeat of an already answered publish is delivered again instead of being
     * answered from the cache.
     */
    private final boolean ignoreCache;

    public ClusterPublishRequest(final InternalPublish publish, final String clientId, final int maxQoS,
                                 final boolean awaitDelivery, final boolean keepMessageId, final boolean ignoreCache) {
        this.publish = publish;
        this.clientId = clientId;
        this.maxQoS = maxQoS;
        this.awaitDelivery = awaitDelivery;
        this.keepMessageId = keepMessageId;
        this.ignoreCache = ignoreCache;
    }

    public InternalPublish getPublish() {
        return publish;
    }

    public String getClientId() {
        return clientId;
    }

    public int getMaxQoS() {
        return maxQoS;
    }

    public boolean isAwaitDelivery() {
        return awaitDelivery;
    }

    public boolean isKeepMessageId() {
        return keepMessageId;
    }

    public boolean isIgnoreCache() {
        return ignoreCache;
    }
}
