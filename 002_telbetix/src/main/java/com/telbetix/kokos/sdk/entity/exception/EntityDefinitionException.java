/*
 * Reports an invalid field mapping as a runtime exception. Its message names the entity class, the
 * OAV path and the reason, as in "Invalid definition for entity X, OAV address.city: reason". The
 * second constructor also keeps the cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

/**
 * Thrown when a field annotation doesn't match its Telbetix OAV definition.
 */
public class EntityDefinitionException extends RuntimeException {

    public EntityDefinitionException(String entityClass, String oavPath, String reason) {
        super(message(entityClass, oavPath, reason));
    }

    public EntityDefinitionException(String entityClass, String oavPath, String reason, Throwable cause) {
        super(message(entityClass, oavPath, reason), cause);
    }

    private static String message(String entityClass, String oavPath, String reason) {
        return "Invalid definition for entity " + entityClass + ", OAV " + oavPath + ": " + reason;
    }
}
