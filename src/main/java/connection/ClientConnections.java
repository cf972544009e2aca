package connection;

import com.google.inject.Singleton;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channels of the clients connected to this node, by client id. The connection layer
 * registers a channel; it leaves the registry when it closes.
 */
@Singleton
public class ClientConnections {

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    public Channel getChannel(final String clientId) {
        return channels.get(clientId);
    }

    public void register(final String clientId, final Channel channel) {
        channels.put(clientId, channel);
        channel.closeFuture().addListener(future -> channels.remove(clientId, channel));
    }
}
