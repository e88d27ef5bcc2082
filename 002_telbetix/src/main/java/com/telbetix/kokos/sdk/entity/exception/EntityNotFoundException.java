/*
 * Repository exception reporting that an entity could not be read, with a message built from an id
 * or from three parts; the id form can also carry a cause.
 */
package com.telbetix.kokos.sdk.entity.exception;

public class EntityNotFoundException extends RepositoryException {
    public EntityNotFoundException(String id) {
        super("Cannot read entity with id: " + id);
    }

    public EntityNotFoundException(String id, Exception e) {
        super("Cannot read entity with id: " + id, e);
    }

    public EntityNotFoundException(String t, String p, String k) {
        super("Cannot read entity with type: " + t + ", parameter: " + p + ", code: " + k);
    }
}
