package com.branodor.framework.data.nebulagraph.exception;

/**
 * Exception thrown when an entity is not found in NebulaGraph.
 * This exception extends the RuntimeException class.
 */
public class EntityNotFoundException extends RuntimeException {

    /**
     * Constructs a new EntityNotFoundException with the specified detail message.
     *
     * @param message the detail message to describe the reason for the exception.
     */
    public EntityNotFoundException(String message) {
        // Unchecked, so methods can throw it without declaring it.
        super(message);
    }
}
