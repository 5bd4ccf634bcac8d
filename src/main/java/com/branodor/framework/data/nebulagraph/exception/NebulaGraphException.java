package com.branodor.framework.data.nebulagraph.exception;

/**
 * Exception thrown when a statement or a result fails in NebulaGraph.
 * This exception extends the RuntimeException class.
 */
public class NebulaGraphException extends RuntimeException {

    /**
     * Constructs a new NebulaGraphException with the specified detail message.
     *
     * @param message the detail message to describe the reason for the exception.
     */
    public NebulaGraphException(String message) {
        // For failures the server reports, where there is no exception to keep as cause.
        super(message);
    }

    /**
     * Constructs a new NebulaGraphException with the specified detail message and cause.
     *
     * @param message the detail message to describe the reason for the exception.
     * @param cause   the cause of the exception.
     */
    public NebulaGraphException(String message, Throwable cause) {
        // For exceptions thrown by the client itself. Keeping the cause keeps its stack trace.
        super(message, cause);
    }
}
