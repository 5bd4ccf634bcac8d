package com.branodor.framework.data.nebulagraph.exception;

/**
 * Exception thrown for invalid configuration related to properties in NebulaGraph.
 * This exception extends the RuntimeException class.
 */
public class NebulaIllegalArgumentException extends RuntimeException {
    
    /**
     * Constructs a new NebulaIllegalArgumentException with the specified detail message.
     *
     * @param message the detail message to describe the reason for the exception.
     */
    public NebulaIllegalArgumentException(String message) {
        // Unchecked, so a bad configuration value fails at the point of use without a throws
        // clause.
        super(message);
    }

    /**
     * Constructs a new NebulaIllegalArgumentException with the specified detail message and cause.
     *
     * @param message the detail message to describe the reason for the exception.
     * @param cause   the cause of the exception.
     */
    public NebulaIllegalArgumentException(String message, Throwable cause) {
        // Keeps the original exception as the cause when wrapping a lower-level failure.
        super(message, cause);
    }
}
