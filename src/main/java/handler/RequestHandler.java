package handler;

import response.ClusterResponse;

/**
 * Answers one kind of request that another node of the cluster sends.
 */
public interface RequestHandler<T> {

    void handle(T request, ClusterResponse response, String senderIdentifier);
}
