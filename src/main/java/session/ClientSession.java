package session;

/**
 * A client's session: whether its client is connected, and whether it outlives the connection.
 */
public class ClientSession {

    private final boolean active;
    private final boolean persistent;

    public ClientSession(final boolean active, final boolean persistent) {
        this.active = active;
        this.persistent = persistent;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
