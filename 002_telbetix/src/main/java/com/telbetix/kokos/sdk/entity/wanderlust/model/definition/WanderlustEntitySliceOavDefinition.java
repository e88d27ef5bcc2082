/*
 * Pairs an OAV's entity-level definition, whose data type drives value conversion, with its data
 * definition and the mapping chosen for this slice. The mapping is set after construction. Each
 * repository casts it to its own mapping class to get the document key or column name.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.telbetix.kokos.sdk.entity.model.EntityOavDefinition;

public class WanderlustEntitySliceOavDefinition {
    private final EntityOavDefinition entityOavDefinition;
    private final WanderlustEntityDataOavDefinition dataDefinition;
    private WanderlustEntityOavMappingDefinition mapping;

    public WanderlustEntitySliceOavDefinition(EntityOavDefinition entityOavDefinition, WanderlustEntityDataOavDefinition dataDefinition) {
        this.entityOavDefinition = entityOavDefinition;
        this.dataDefinition = dataDefinition;
    }

    public EntityOavDefinition getEntityOavDefinition() {
        return entityOavDefinition;
    }

    public WanderlustEntityDataOavDefinition getDataDefinition() {
        return dataDefinition;
    }

    public WanderlustEntityOavMappingDefinition getMapping() {
        return mapping;
    }

    public void setMapping(WanderlustEntityOavMappingDefinition mapping) {
        this.mapping = mapping;
    }
}
