package queue;

import message.InternalPublish;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The publishes queued for clients that are not connected, by client id.
 */
@Singleton
public class ClientQueue {

    private final Map<String, List<InternalPublish>> queues = new HashMap<>();

    public synchronized void add(final String clientId, final InternalPublish publish) {
        queues.computeIfAbsent(clientId, id -> new ArrayList<>()).add(publish);
    }

    /** Takes all of the client's queued publishes out, oldest first. */
    public synchronized List<InternalPublish> takeAll(final String clientId) {
        final List<InternalPublish> queued = queues.remove(clientId);
        return queued != null ? queued : List.of();
    }
}
