/*
 * Describes the part of one entity kept in one data source: the entity class, the source
 * definition, the key OAV and the slice's OAVs by id. Repositories cast the source definition to
 * their own type. They match findById, update and delete on keyOav, and skip projected attributes
 * absent from oavs. The oavs map has no setter, so it is filled in place.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.model.definition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of an entity kept in one data source, joined to the others on keyOav.
 */
public class WanderlustEntitySliceDefinition {
    private String entityClass;
    private DataSourceDefinition dataSourceDefinition;
    private String keyOav;
    private Map<String, WanderlustEntitySliceOavDefinition> oavs = new LinkedHashMap<>();

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public DataSourceDefinition getDataSourceDefinition() {
        return dataSourceDefinition;
    }

    public void setDataSourceDefinition(DataSourceDefinition dataSourceDefinition) {
        this.dataSourceDefinition = dataSourceDefinition;
    }

    public String getKeyOav() {
        return keyOav;
    }

    public void setKeyOav(String keyOav) {
        this.keyOav = keyOav;
    }

    public Map<String, WanderlustEntitySliceOavDefinition> getOavs() {
        return oavs;
    }
}
