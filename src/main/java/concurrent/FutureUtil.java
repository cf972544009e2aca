package concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * Future helpers.
 */
public final class FutureUtil {

    private FutureUtil() {
    }

    /** Runs the callback on the thread that completes the future. */
    public static <V> void addCallback(final ListenableFuture<V> future, final FutureCallback<? super V> callback) {
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
    }
}
