/*
 * Keeps, per client id, a map from message id to the in-flight publish or PUBREL. Forwarded puts,
 * retries and local PUBRELs all go through putEntry, while removeAll and replicate drop or swap a
 * client's whole map. Each request method does its work at once and returns an already completed
 * future.
 */
package persistence;

import message.Pubrel;
import outgoingflow.OutgoingFlowPutRequest;
import outgoingflow.OutgoingFlowPutRetryRequest;
import outgoingflow.OutgoingFlowRemoveAllRequest;
import outgoingflow.OutgoingFlowReplicationRequest;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Each client's outgoing message flow: its in-flight publishes and PUBRELs by message id.
 */
@Singleton
public class OutgoingMessageFlowPersistence {

    private final Map<String, Map<Integer, Serializable>> flows = new ConcurrentHashMap<>();

    /** Stores the entry of a put that the sending node forwarded. */
    public ListenableFuture<Void> put(final OutgoingFlowPutRequest request, final String sender) {
        putEntry(request.getClientId(), request.getMessageId(), request.getMessage());
        return Futures.immediateVoidFuture();
    }

    public ListenableFuture<Void> putRetry(final OutgoingFlowPutRetryRequest request) {
        return put(request, null);
    }

    public ListenableFuture<Void> removeAll(final OutgoingFlowRemoveAllRequest request) {
        flows.remove(request.getClientId());
        return Futures.immediateVoidFuture();
    }

    /** Replaces the client's flow with the replicated one. */
    public ListenableFuture<Void> replicate(final OutgoingFlowReplicationRequest request) {
        // Copying into a new skip-list map keeps the stored flow sorted and apart from the
        // request's map. Entries held before are dropped, and a null key or value in the
        // replicated flow throws NullPointerException.
        flows.put(request.getClientId(), new ConcurrentSkipListMap<>(request.getFlow()));
        return Futures.immediateVoidFuture();
    }

    public void putPubrel(final String clientId, final Pubrel pubrel) {
        putEntry(clientId, pubrel.getMessageId(), pubrel);
    }

    public Map<Integer, Serializable> getFlow(final String clientId) {
        // Returns a sorted copy, which is empty for an unknown client, so callers can read it
        // while the flow changes.
        return new TreeMap<>(flows.getOrDefault(clientId, Map.of()));
    }

    private void putEntry(final String clientId, final int messageId, final Serializable message) {
        // computeIfAbsent makes concurrent first puts for one client share one inner map. A
        // repeated message id overwrites the earlier entry.
        flows.computeIfAbsent(clientId, id -> new ConcurrentSkipListMap<>()).put(messageId, message);
    }
}
