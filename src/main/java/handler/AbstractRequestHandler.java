/*
 * Gives subclasses one way to answer a request once its persistence future completes.
 */
package handler;

import concurrent.FutureUtil;
import response.ClusterResponse;
import response.ClusterResponseCode;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Base of the handlers that answer once a persistence future completes.
 */
public abstract class AbstractRequestHandler {

    /**
     * Sends OK on success and FAILED on failure, both with the request's timestamp. The callback
     * runs on whichever thread completes the future.
     */
    protected void respondWhenDone(final ListenableFuture<Void> future, final ClusterResponse response, final long timestamp) {
        FutureUtil.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                response.sendResult(ClusterResponseCode.OK, timestamp);
            }

            @Override
            public void onFailure(final Throwable t) {
                response.sendResult(ClusterResponseCode.FAILED, timestamp);
            }
        });
    }
}
