/*
 * Binds one OAV to the cell name that ServiceEntitySliceRepository uses both to read row cells and
 * to build INPUT(OAVS(...)) pairs; the constructor ties the mapping to
 * ServiceDataSourceDefinition.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.service;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

/**
 * The name of the OAV's cell in the service's rows.
 */
public class ServiceEntityOavMappingDefinition extends WanderlustEntityOavMappingDefinition {
    private String field;

    public ServiceEntityOavMappingDefinition() {
        super(ServiceDataSourceDefinition.class);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
