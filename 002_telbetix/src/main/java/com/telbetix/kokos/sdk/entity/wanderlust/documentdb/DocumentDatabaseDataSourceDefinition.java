package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.DataSourceDefinition;

/**
 * A collection of the app's document data source with the same id; query, a JSON filter, limits
 * the documents read.
 */
public class DocumentDatabaseDataSourceDefinition extends DataSourceDefinition {
    private String collection;
    private String query;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
