package response;

import org.jgroups.blocks.Response;

import java.io.Serializable;
import java.util.AbstractMap;

/**
 * The answer to one cluster request: a code and a value, sent once through the JGroups response.
 */
public class ClusterResponse {

    private final Response response;

    public ClusterResponse(final Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public void sendResult() {
        sendResult(ClusterResponseCode.OK);
    }

    public void sendResult(final ClusterResponseCode code) {
        sendResult(code, null);
    }

    public void sendResult(final ClusterResponseCode code, final Serializable value) {
        response.send(new AbstractMap.SimpleImmutableEntry<>(code, value), false);
    }
}
