/*
 * Holds an entity's class name and its OAV values by OAV id, in insertion order. It answers
 * definition lookups through WanderlustEntityDefinitionManager, and any failure there is wrapped
 * in a RepositoryException that keeps the message and cause.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model;

import com.telbetix.kokos.sdk.entity.exception.RepositoryException;
import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityInterface;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustEntityDefinitionManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * An entity defined by a YAML file of an ENTITIES folder: its OAV values by OAV id.
 */
public class Entity implements EntityInterface {
    private String entityClass;
    private LinkedHashMap<String, Object> oavs = new LinkedHashMap<>();

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public LinkedHashMap<String, Object> getOavs() {
        return oavs;
    }

    public void setOavs(LinkedHashMap<String, Object> oavs) {
        this.oavs = oavs;
    }

    /**
     * An absent OAV and an OAV stored as null both give an empty Optional.
     */
    @Override
    public Optional<Object> getOavValue(String oavId) {
        return Optional.ofNullable(oavs.get(oavId));
    }

    @Override
    public void setOavValue(String oavId, Object oavValue) {
        oavs.put(oavId, oavValue);
    }

    /**
     * Looks up the class passed as the parameter, not this entity's own entityClass field.
     */
    @Override
    public EntityDefinition getEntityDefinition(String entityClass, ExecutionContext context) throws RepositoryException {
        try {
            return WanderlustEntityDefinitionManager.getDefinition(entityClass, context);
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public List<EntityDefinition> getEntityDefinitions(ExecutionContext executionContext) throws RepositoryException {
        try {
            // Copies the map's values into a new list, so the caller can change the list without
            // affecting the map.
            return new ArrayList<>(WanderlustEntityDefinitionManager.getDefinitions(executionContext).values());
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage(), e);
        }
    }
}
