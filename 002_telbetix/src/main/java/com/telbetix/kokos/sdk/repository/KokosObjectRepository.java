/*
 * Lists, as read-only KokosObjects with COD and DES, the entity classes that the registry's
 * entries define for the caller's execution context. Both find methods build the full list in
 * executeDataSourceQuery and pass it to FindResult.process together with the query. findById scans
 * that same list. Every write method throws RepositoryMethodNotSupported.
 */
package com.telbetix.kokos.sdk.repository;

import com.telbetix.kokos.sdk.entity.EntityRegistry;
import com.telbetix.kokos.sdk.entity.EntityRegistryEntry;
import com.telbetix.kokos.sdk.entity.exception.EntityNotFoundException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.exception.RepositoryMethodNotSupported;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryCapability;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.model.KokosObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The objects (OG) of this microexecutor: one per entity definition of the registry's rules,
 * read only. The query runs in memory over what executeDataSourceQuery gives.
 */
public class KokosObjectRepository implements EntityRepository<KokosObject> {

    @Override
    public Iterable<KokosObject> find(EntityRepositoryContext context) throws RepositoryException {
        // The query comes from the context's own parameters, so both find paths share the same
        // processing.
        return find(context, EntityQuery.fromContext(context));
    }

    @Override
    public FindResult<KokosObject> find(EntityRepositoryContext context, EntityQuery query) throws RepositoryException {
        // The data-source step ignores the query. The query, as applied to the context, goes to
        // FindResult.process with the full list and the empty capability set.
        return FindResult.process(executeDataSourceQuery(context, query), query.applyTo(context), getSupportedCapabilities());
    }

    protected FindResult<KokosObject> executeDataSourceQuery(EntityRepositoryContext context, EntityQuery query) throws RepositoryException {
        // Keyed by entity class in insertion order. When two definitions share a class,
        // putIfAbsent keeps the first one met, so registry order decides DES. For example, two
        // definitions of class X give one object carrying the first definition's description.
        Map<String, KokosObject> objects = new LinkedHashMap<>();
        for (EntityRegistryEntry<? extends EntityInterface> entry : EntityRegistry.getInstance().getRegistry().values()) {
            for (EntityDefinition definition : entry.getEntityClass().getEntityDefinitions(context.getExecutionContext())) {
                KokosObject object = new KokosObject();
                object.setOavValue("COD", definition.getEntityClass());
                object.setOavValue("DES", definition.getDescription());
                objects.putIfAbsent(definition.getEntityClass(), object);
            }
        }
        return FindResult.of(new ArrayList<>(objects.values()));
    }

    @Override
    public KokosObject findById(EntityRepositoryContext context, Object id) throws RepositoryException {
        // Scans the list found with EntityQuery.none() instead of the context's query. COD and id
        // are compared as strings, so id 5 matches COD "5". A missing COD reads as an empty
        // string.
        for (KokosObject object : find(context, EntityQuery.none())) {
            if (object.getOavValue("COD").map(String::valueOf).orElse("").equals(String.valueOf(id))) {
                return object;
            }
        }
        // Reached when no object's COD text equals the id's text.
        throw new EntityNotFoundException(String.valueOf(id));
    }

    @Override
    public KokosObject save(EntityRepositoryContext context, KokosObject entity) throws RepositoryException {
        throw new RepositoryMethodNotSupported();
    }

    @Override
    public KokosObject updateById(EntityRepositoryContext context, Object id, KokosObject entity) throws RepositoryException {
        throw new RepositoryMethodNotSupported();
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) throws RepositoryException {
        throw new RepositoryMethodNotSupported();
    }

    @Override
    public Set<EntityRepositoryCapability> getSupportedCapabilities() {
        // No capability is claimed, so the whole query is left to FindResult.process.
        return Set.of();
    }

    @Override
    public void close() {
    }
}
