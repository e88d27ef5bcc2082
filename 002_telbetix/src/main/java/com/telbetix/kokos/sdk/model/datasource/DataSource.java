/*
 * Abstract base of an app's data sources. Jackson picks the subclass from the type property, so
 * RELATIONAL_DB gives RelationalDatabaseDataSource.
 */
package com.telbetix.kokos.sdk.model.datasource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Data;

/**
 * A data source of an app, read from JSON or YAML by its "type".
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = RelationalDatabaseDataSource.class, name = "RELATIONAL_DB"),
        @JsonSubTypes.Type(value = DocumentDatabaseDataSource.class, name = "DOCUMENT_DB"),
        @JsonSubTypes.Type(value = KeyValueDatabaseDataSource.class, name = "KEY_VALUE_DB"),
        @JsonSubTypes.Type(value = WebServiceDataSource.class, name = "WEB_SERVICE"),
        @JsonSubTypes.Type(value = MessageBrokerDataSource.class, name = "MESSAGE_BROKER")
})
public abstract class DataSource {
    private String id;

    // These are plain casts. Calling one that does not match the actual subclass throws
    // ClassCastException, so check the type first.
    public RelationalDatabaseDataSource asRelationalDatabase() {
        return (RelationalDatabaseDataSource) this;
    }

    public DocumentDatabaseDataSource asDocumentDatabase() {
        return (DocumentDatabaseDataSource) this;
    }
}
