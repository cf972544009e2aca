/*
 * Builds a node's injector from NodeModule, registers seven handlers, each for its own request
 * class, and only then joins the cluster. This order ensures no request arrives before its handler
 * exists. main parses key=value arguments into settings, starts the node, closes its channel at
 * JVM shutdown and then blocks forever.
 */
package node;

import cluster.ClusterPublishHandler;
import cluster.ClusterPubrelHandler;
import clientrequest.ClientTakeoverRequest;
import dispatch.ClusterMessageDispatcher;
import flow.OutgoingPutFlowHandler;
import flow.OutgoingPutFlowRetryHandler;
import flow.OutgoingRemoveAllReplicationHandler;
import flow.OutgoingReplicationHandler;
import outgoingflow.OutgoingFlowPutRequest;
import outgoingflow.OutgoingFlowPutRetryRequest;
import outgoingflow.OutgoingFlowRemoveAllRequest;
import outgoingflow.OutgoingFlowReplicationRequest;
import publishrequest.ClusterPublishRequest;
import publishrequest.ClusterPubrelRequest;
import takeover.ClientTakeoverHandler;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a cluster node: creates its classes, registers the request handlers with the dispatcher
 * and joins the cluster. Arguments are the node's own settings, as key=value.
 */
public final class ClusterNode {

    private ClusterNode() {
    }

    public static void main(final String[] args) throws Exception {
        final Map<String, String> nodeSettings = new HashMap<>();
        for (final String arg : args) {
            // The limit of 2 keeps any further '=' inside the value. An argument without '='
            // throws ArrayIndexOutOfBoundsException.
            final String[] setting = arg.split("=", 2);
            nodeSettings.put(setting[0], setting[1]);
        }
        final ClusterMessageDispatcher dispatcher = start(nodeSettings).getInstance(ClusterMessageDispatcher.class);
        Runtime.getRuntime().addShutdownHook(new Thread(dispatcher::stop));
        // Joining its own thread never returns, so main keeps the node running.
        Thread.currentThread().join();
    }

    /** Starts a node with these settings beside the shipped ones; gives back its injector. */
    public static Injector start(final Map<String, String> nodeSettings) throws Exception {
        final Injector injector = Guice.createInjector(new NodeModule(nodeSettings));
        // The dispatcher is a singleton, so later getInstance calls, as in the example, return
        // this same instance.
        final ClusterMessageDispatcher dispatcher = injector.getInstance(ClusterMessageDispatcher.class);
        dispatcher.register(ClusterPublishRequest.class, injector.getInstance(ClusterPublishHandler.class));
        dispatcher.register(ClusterPubrelRequest.class, injector.getInstance(ClusterPubrelHandler.class));
        dispatcher.register(OutgoingFlowPutRequest.class, injector.getInstance(OutgoingPutFlowHandler.class));
        // Needs its own entry even though it extends the put request, because handlers are looked
        // up by exact class.
        dispatcher.register(OutgoingFlowPutRetryRequest.class, injector.getInstance(OutgoingPutFlowRetryHandler.class));
        dispatcher.register(OutgoingFlowRemoveAllRequest.class, injector.getInstance(OutgoingRemoveAllReplicationHandler.class));
        dispatcher.register(OutgoingFlowReplicationRequest.class, injector.getInstance(OutgoingReplicationHandler.class));
        dispatcher.register(ClientTakeoverRequest.class, injector.getInstance(ClientTakeoverHandler.class));
        // Runs after every registration, so requests arriving right after joining find their
        // handler.
        dispatcher.start();
        return injector;
    }
}
