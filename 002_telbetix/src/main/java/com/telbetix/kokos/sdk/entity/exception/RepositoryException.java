/*
 * A checked exception for a failed repository operation, with an optional cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class RepositoryException extends Exception {
    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Exception cause) {
        super(message, cause);
    }
}
