/*
 * Binds one node's settings and two separate NodeRing instances, told apart by @Primary and
 * @Secondary, and makes HandlerScope act as singleton scope.
 */
package node;

import annotation.HandlerScope;
import config.ConfigurationService;
import qualifier.Primary;
import qualifier.Secondary;
import ring.NodeRing;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

import java.util.Map;

/**
 * Binds a node's services, each once per node; the services themselves are singletons.
 */
public class NodeModule extends AbstractModule {

    private final Map<String, String> nodeSettings;

    public NodeModule(final Map<String, String> nodeSettings) {
        this.nodeSettings = nodeSettings;
    }

    @Override
    protected void configure() {
        // Classes annotated with HandlerScope get one instance per injector, that is, per node.
        bindScope(HandlerScope.class, Scopes.SINGLETON);
        bind(ConfigurationService.class).toInstance(new ConfigurationService(nodeSettings));
        // Two distinct instances, so the dispatcher can copy the primary membership into the
        // secondary ring.
        bind(NodeRing.class).annotatedWith(Primary.class).toInstance(new NodeRing());
        bind(NodeRing.class).annotatedWith(Secondary.class).toInstance(new NodeRing());
    }
}
