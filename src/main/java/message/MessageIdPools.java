/*
 * Keeps one id pool per client, created on first use. Each pool marks taken ids in a BitSet, and
 * its methods synchronize on the pool so concurrent callers never get the same id.
 */
package message;

import exception.NoMessageIdAvailableException;

import com.google.inject.Singleton;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each client's pool of message ids, 1 to 65535.
 */
@Singleton
public class MessageIdPools {

    private static final int MAX_ID = 65535;

    private final Map<String, Pool> pools = new ConcurrentHashMap<>();

    public Pool forClient(final String clientId) {
        return pools.computeIfAbsent(clientId, id -> new Pool());
    }

    public static class Pool {

        private final BitSet taken = new BitSet();

        /** Takes the lowest free id. */
        public synchronized int takeNextId() throws NoMessageIdAvailableException {
            // Starting at 1 skips id 0. With 1 and 2 taken this gives 3, and once 2 is returned
            // the next call gives 2.
            final int id = taken.nextClearBit(1);
            // With all of 1 to 65535 taken, nextClearBit returns 65536, which ends up here.
            if (id > MAX_ID) {
                throw new NoMessageIdAvailableException();
            }
            taken.set(id);
            return id;
        }

        /** Takes the given id when it is free, else the next free one. */
        public synchronized int takeIfAvailable(final int id) throws NoMessageIdAvailableException {
            // A requested id that is out of range or already taken falls back to the lowest free
            // id. For example, asking for 5 while 5 is taken and 1 is free gives 1.
            if (id < 1 || id > MAX_ID || taken.get(id)) {
                return takeNextId();
            }
            taken.set(id);
            return id;
        }

        public synchronized void returnId(final int id) {
            // Returning an id that is not taken changes nothing.
            taken.clear(id);
        }
    }
}
