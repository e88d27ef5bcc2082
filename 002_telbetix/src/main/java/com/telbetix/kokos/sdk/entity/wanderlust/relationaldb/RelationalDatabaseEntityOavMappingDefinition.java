/*
 * Holds one OAV's column for a relational data source. The repository double-quotes each dotted
 * part of it separately and reads result values by this name.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntityOavMappingDefinition;

public class RelationalDatabaseEntityOavMappingDefinition extends WanderlustEntityOavMappingDefinition {
    private String columnName;

    public RelationalDatabaseEntityOavMappingDefinition() {
        super(RelationalDatabaseDataSourceDefinition.class);
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
