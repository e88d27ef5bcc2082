/*
 * A DOCUMENT_DB data source: a connection uri and a database name.
 */
package com.telbetix.kokos.sdk.model.datasource;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DocumentDatabaseDataSource extends DataSource {
    private String uri;
    private String database;
}
