package util;

import io.netty.util.AttributeKey;

/**
 * The attributes of a client's channel.
 */
public final class ChannelAttributes {

    /** Set by the connection layer once the client is connected. */
    public static final AttributeKey<Boolean> CONNECTED = AttributeKey.valueOf("CONNECTED");
    /** Set when another connection with the same client id took the client over. */
    public static final AttributeKey<Boolean> TAKEN_OVER = AttributeKey.valueOf("TAKEN_OVER");

    private ChannelAttributes() {
    }
}
