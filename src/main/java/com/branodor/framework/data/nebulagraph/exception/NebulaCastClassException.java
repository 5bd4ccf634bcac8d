package com.branodor.framework.data.nebulagraph.exception;

/**
 * Exception thrown when a cast operation fails in the NebulaGraph context.
 * This exception extends the RuntimeException class.
 */
public class NebulaCastClassException extends RuntimeException {

    /**
     * Constructs a new NebulaCastClassException with the specified detail message.
     *
     * @param message the detail message to describe the reason for the exception.
     */
    public NebulaCastClassException(String message) {
        // Unchecked; the message alone carries the context, so use the two-argument form to keep
        // an underlying failure.
        super(message);
    }

    /**
     * Constructs a new NebulaCastClassException with the specified detail message and cause.
     *
     * @param message the detail message to describe the reason for the exception.
     * @param cause   the cause of the exception.
     */
    public NebulaCastClassException(String message, Throwable cause) {
        // Keeps the original exception as the cause so its stack trace survives the wrap.
        super(message, cause);
    }
}
