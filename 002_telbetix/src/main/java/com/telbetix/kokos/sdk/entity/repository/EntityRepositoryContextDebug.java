/*
 * Holds an entity definition and one attribute definition for debugging, read and written through
 * plain accessors. Each repository context owns one instance.
 */
package com.telbetix.kokos.sdk.entity.repository;

import com.telbetix.kokos.sdk.entity.model.EntityDefinition;
import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class EntityRepositoryContextDebug {
    private EntityDefinition debugEntity;

    private EntityOavDefinition debugOav;

    public EntityDefinition getDebugEntity() {
        return debugEntity;
    }

    public void setDebugEntity(EntityDefinition debugEntity) {
        this.debugEntity = debugEntity;
    }

    public EntityOavDefinition getDebugOav() {
        return debugOav;
    }

    public void setDebugOav(EntityOavDefinition debugOav) {
        this.debugOav = debugOav;
    }
}
