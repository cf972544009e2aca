/*
 * Completes an awaited publish. On success it caches the status under the request key and answers
 * with that status's own response code and the status itself. On failure it drops the key and
 * answers FAILED with no value.
 */
package callback;

import publish.PublishStatus;
import response.ClusterResponse;
import response.ClusterResponseCode;

import com.google.common.cache.Cache;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Answers an awaited publish once the client's channel completes its delivery, and caches the
 * status for repeated requests.
 */
public class PublishDeliveryCallback implements FutureCallback<PublishStatus> {

    private final String cacheKey;
    private final ClusterResponse response;
    private final Cache<String, PublishStatus> cache;

    public PublishDeliveryCallback(final String cacheKey, final ClusterResponse response, final Cache<String, PublishStatus> cache) {
        this.cacheKey = cacheKey;
        this.response = response;
        this.cache = cache;
    }

    @Override
    public void onSuccess(final PublishStatus status) {
        cache.put(cacheKey, status);
        response.sendResult(status.getResponseCode(), status);
    }

    @Override
    public void onFailure(final Throwable t) {
        // Removing the entry stops a later identical request from being answered with a stale
        // status from the cache.
        cache.invalidate(cacheKey);
        response.sendResult(ClusterResponseCode.FAILED);
    }
}
