/*
 * Contract for closeable entity repositories: query, lookup, save, delete and update by id, each
 * driven by an EntityRepositoryContext. The default methods negotiate the update strategy. Out of
 * the box PATCH is both the only supported strategy and the default, and resolveUpdateStrategy
 * combines the caller's request with these settings.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;

import java.io.Closeable;
import java.util.Set;

public interface EntityRepository<T extends EntityInterface> extends Closeable, EntityRepositoryInterface<T> {

    Iterable<T> find(EntityRepositoryContext context) throws RepositoryException;

    T findById(EntityRepositoryContext context, Object id) throws RepositoryException;

    T save(EntityRepositoryContext context, T entity) throws RepositoryException;

    void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException;

    T updateById(EntityRepositoryContext context, Object id, T entity) throws RepositoryException;

    default UpdateStrategy getDefaultUpdateStrategy() {
        return UpdateStrategy.PATCH;
    }

    default Set<UpdateStrategy> getSupportedUpdateStrategies() {
        return Set.of(UpdateStrategy.PATCH);
    }

    /**
     * Uses the context's requested strategy if there is one, else the repository default, else
     * PATCH. For example, a REPLACE request against the default supported set throws
     * RepositoryException.
     */
    default UpdateStrategy resolveUpdateStrategy(EntityRepositoryContext context) throws RepositoryException {
        UpdateStrategy requestedStrategy = context == null ? null : context.getUpdateStrategy();
        UpdateStrategy defaultStrategy = getDefaultUpdateStrategy() == null ? UpdateStrategy.PATCH : getDefaultUpdateStrategy();
        UpdateStrategy resolvedStrategy = requestedStrategy == null ? defaultStrategy : requestedStrategy;

        if (!getSupportedUpdateStrategies().contains(resolvedStrategy)) {
            throw new RepositoryException("Update strategy " + resolvedStrategy + " is not supported by " + getClass().getName());
        }

        return resolvedStrategy;
    }

    /**
     * Returns the set of capabilities supported by this repository implementation.
     *
     * @return the capabilities supported by this repository
     */
    Set<EntityRepositoryCapability> getSupportedCapabilities();

}
