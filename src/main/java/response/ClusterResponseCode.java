package response;

/**
 * The code that each answer to a cluster request carries.
 */
public enum ClusterResponseCode {
    OK, DENIED, NOT_RESPONSIBLE, FAILED
}
