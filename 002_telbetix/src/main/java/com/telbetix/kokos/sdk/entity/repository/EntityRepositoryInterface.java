package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;

/**
 * The repository of an entity rule, shared by every EntityManager of the registry: close must
 * leave it usable.
 */
public interface EntityRepositoryInterface<T extends EntityInterface> extends AutoCloseable {

    FindResult<T> find(EntityRepositoryContext context, EntityQuery query) throws RepositoryException;

    T findById(EntityRepositoryContext context, Object id) throws RepositoryException;

    T save(EntityRepositoryContext context, T entity) throws RepositoryException;

    T updateById(EntityRepositoryContext context, Object id, T entity) throws RepositoryException;

    void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException;
}
