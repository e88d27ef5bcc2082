package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

/**
 * Where an OAV is kept in the data source defId; subclasses add the data source's own address.
 */
public abstract class WanderlustEntityOavMappingDefinition {
    private final Class<? extends DataSourceDefinition> dataSourceDefinitionClass;
    private String defId;

    protected WanderlustEntityOavMappingDefinition(Class<? extends DataSourceDefinition> dataSourceDefinitionClass) {
        this.dataSourceDefinitionClass = dataSourceDefinitionClass;
    }

    public Class<? extends DataSourceDefinition> getDataSourceDefinitionClass() {
        return dataSourceDefinitionClass;
    }

    public String getDefId() {
        return defId;
    }

    public void setDefId(String defId) {
        this.defId = defId;
    }
}
