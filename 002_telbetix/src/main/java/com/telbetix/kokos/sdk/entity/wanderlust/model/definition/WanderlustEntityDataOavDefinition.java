/*
 * Lists how one OAV maps onto the entity's data sources. contentUsing makes Jackson read each list
 * element through MappingDefinitionDeserializer, since the declared element type is abstract.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.MappingDefinitionDeserializer;

import java.util.ArrayList;
import java.util.List;

public class WanderlustEntityDataOavDefinition {
    @JsonDeserialize(contentUsing = MappingDefinitionDeserializer.class)
    private List<WanderlustEntityOavMappingDefinition> mappings = new ArrayList<>();

    public List<WanderlustEntityOavMappingDefinition> getMappings() {
        return mappings;
    }

    public void setMappings(List<WanderlustEntityOavMappingDefinition> mappings) {
        this.mappings = mappings;
    }
}
