package connection;

import message.InternalPublish;
import publish.PublishStatus;
import publish.PublishWithFuture;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Writes the publishes that the cluster hands to a client's channel to the client. An awaited
 * publish's future is completed with DELIVERED, or NOT_CONNECTED when the write fails.
 */
public class PublishDeliveryHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object event) {
        if (event instanceof InternalPublish) {
            ctx.writeAndFlush(event);
        } else if (event instanceof PublishWithFuture publishWithFuture) {
            ctx.writeAndFlush(publishWithFuture.getPublish()).addListener(written -> publishWithFuture.getFuture()
                    .set(written.isSuccess() ? PublishStatus.DELIVERED : PublishStatus.NOT_CONNECTED));
        } else {
            ctx.fireUserEventTriggered(event);
        }
    }
}
