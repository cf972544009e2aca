package exception;

/**
 * Thrown when a client's message id pool has no free id left.
 */
public class NoMessageIdAvailableException extends Exception {

    public NoMessageIdAvailableException() {
        super("No message id available");
    }
}
