package com.telbetix.kokos.sdk.model.datasource;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Either a uri, or host and port (blank port: the server's default), with database the index.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class KeyValueDatabaseDataSource extends DataSource {
    private String uri;
    private String host;
    private String port;
    private String user;
    private String password;
    private String database;
}
