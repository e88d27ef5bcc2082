package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

/**
 * A data source of an entity; its type names the kind registered through WanderlustBootstrap.
 */
public abstract class DataSourceDefinition {
    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
