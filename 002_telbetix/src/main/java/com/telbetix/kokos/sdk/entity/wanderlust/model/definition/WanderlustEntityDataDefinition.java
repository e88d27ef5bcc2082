package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telbetix.kokos.sdk.entity.wanderlust.utils.DataSourcesDefinitionDeserializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data sources of an entity by id, the first one being the master, and the mappings of its
 * OAVs onto them. In YAML the data sources come before the OAVs, whose mappings they type.
 */
public class WanderlustEntityDataDefinition {
    @JsonDeserialize(using = DataSourcesDefinitionDeserializer.class)
    private Map<String, DataSourceDefinition> dataSourceDefinitions = new LinkedHashMap<>();
    private Map<String, WanderlustEntityDataOavDefinition> oavs = new LinkedHashMap<>();

    public Map<String, DataSourceDefinition> getDataSourceDefinitions() {
        return dataSourceDefinitions;
    }

    public void setDataSourceDefinitions(Map<String, DataSourceDefinition> dataSourceDefinitions) {
        this.dataSourceDefinitions = dataSourceDefinitions;
    }

    public Map<String, WanderlustEntityDataOavDefinition> getOavs() {
        return oavs;
    }

    public void setOavs(Map<String, WanderlustEntityDataOavDefinition> oavs) {
        this.oavs = oavs;
    }
}
