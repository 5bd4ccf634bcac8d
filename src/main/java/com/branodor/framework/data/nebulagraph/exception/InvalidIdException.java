package com.branodor.framework.data.nebulagraph.exception;

/**
 * Exception thrown when an invalid ID is encountered.
 * This exception extends the RuntimeException class.
 */
public class InvalidIdException extends RuntimeException {

    /**
     * Constructs a new InvalidIdException with the specified detail message.
     *
     * @param message the detail message to describe the reason for the exception.
     */
    public InvalidIdException(String message) {
        // Unchecked, so callers need not declare it and it propagates until caught.
        super(message);
    }
}
