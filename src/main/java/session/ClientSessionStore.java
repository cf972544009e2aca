/*
 * Holds one session per client id in a concurrent map, and a put replaces any earlier session.
 */
package session;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the clients, by client id.
 */
@Singleton
public class ClientSessionStore {

    private final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();

    public ClientSession getSession(final String clientId) {
        // Null for a client with no stored session.
        return sessions.get(clientId);
    }

    public void putSession(final String clientId, final ClientSession session) {
        sessions.put(clientId, session);
    }
}
