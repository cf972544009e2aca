package clientrequest;

import java.io.Serializable;

/**
 * Tells a client's owner that the named node received a publish for the client and holds none
 * of it.
 */
public class ClientOwnershipRequest implements Serializable {

    private final String clientId;
    private final String nodeId;

    public ClientOwnershipRequest(final String clientId, final String nodeId) {
        this.clientId = clientId;
        this.nodeId = nodeId;
    }

    public String getClientId() {
        return clientId;
    }
}
