/*
 * Repository exception with a fixed message for an unsupported repository method.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class RepositoryMethodNotSupported extends RepositoryException {
    public RepositoryMethodNotSupported() {
        super("Repository method not supported");
    }
}
