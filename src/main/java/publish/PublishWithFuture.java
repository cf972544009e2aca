package publish;

import message.InternalPublish;

import com.google.common.util.concurrent.SettableFuture;

/**
 * A publish handed to a client's channel together with the future that the channel completes
 * once it is written.
 */
public class PublishWithFuture {

    private final InternalPublish publish;
    private final SettableFuture<PublishStatus> future;
    private final boolean fromCluster;

    public PublishWithFuture(final InternalPublish publish, final SettableFuture<PublishStatus> future, final boolean fromCluster) {
        this.publish = publish;
        this.future = future;
        this.fromCluster = fromCluster;
    }

    public InternalPublish getPublish() {
        return publish;
    }

    public SettableFuture<PublishStatus> getFuture() {
        return future;
    }
}
