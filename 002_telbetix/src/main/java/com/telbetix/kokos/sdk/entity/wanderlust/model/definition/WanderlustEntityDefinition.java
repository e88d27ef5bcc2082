package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.telbetix.kokos.sdk.entity.model.EntityDefinition;

/**
 * An entity definition read from YAML, with where each OAV is kept.
 */
public class WanderlustEntityDefinition extends EntityDefinition {
    private WanderlustEntityDataDefinition dataDefinition = new WanderlustEntityDataDefinition();

    public WanderlustEntityDataDefinition getDataDefinition() {
        return dataDefinition;
    }

    public void setDataDefinition(WanderlustEntityDataDefinition dataDefinition) {
        this.dataDefinition = dataDefinition;
    }
}
