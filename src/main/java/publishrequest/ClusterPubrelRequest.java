package publishrequest;

import message.Pubrel;

import java.io.Serializable;

/**
 * A PUBREL that another node forwards for a client of this node.
 */
public class ClusterPubrelRequest implements Serializable {

    private final String clientId;
    private final Pubrel pubrel;

    public ClusterPubrelRequest(final String clientId, final Pubrel pubrel) {
        this.clientId = clientId;
        this.pubrel = pubrel;
    }

    public String getClientId() {
        return clientId;
    }

    public Pubrel getPubrel() {
        return pubrel;
    }
}
