package com.telbetix.kokos.sdk.entity.wanderlust.relationaldb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

/**
 * A table, or a query read as a table (then read only), of the app's relational data source
 * with the same id.
 */
public class RelationalDatabaseDataSourceDefinition extends DataSourceDefinition {
    private String table;
    private String query;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
