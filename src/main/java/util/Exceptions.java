package util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles failures that no caller can take back, by logging them.
 */
public final class Exceptions {

    private static final Logger logger = LoggerFactory.getLogger(Exceptions.class);

    private Exceptions() {
    }

    public static void handleFailure(final String message, final Throwable t) {
        logger.error(message, t);
    }
}
