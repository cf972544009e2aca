package clientrequest;

import java.io.Serializable;

/**
 * Asks a node to drop its connection of a client id that another client now connects with.
 */
public class ClientTakeoverRequest implements Serializable {

    private final String clientId;

    public ClientTakeoverRequest(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
