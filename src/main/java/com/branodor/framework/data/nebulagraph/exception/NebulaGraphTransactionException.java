package com.branodor.framework.data.nebulagraph.exception;

/**
 * Exception thrown for errors related to transactions in NebulaGraph.
 * This exception extends the RuntimeException class.
 */
public class NebulaGraphTransactionException extends RuntimeException {
    
    /**
     * Constructs a new NebulaGraphTransactionException with the specified detail message.
     *
     * @param message the detail message to describe the reason for the exception.
     */
    public NebulaGraphTransactionException(String message) {
        // Unchecked, so it passes through transaction code without a throws clause on each method.
        super(message);
    }

    /**
     * Constructs a new NebulaGraphTransactionException with the specified detail message and cause.
     *
     * @param message the detail message to describe the reason for the exception.
     * @param cause   the cause of the exception.
     */
    public NebulaGraphTransactionException(String message, Throwable cause) {
        // Passes the cause through so the underlying failure stays visible in the stack trace.
        super(message, cause);
    }

}
