package com.telbetix.kokos.sdk.model.datasource;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The uri has no "jdbc:" prefix, e.g. postgresql://127.0.0.1:5432/postgres.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RelationalDatabaseDataSource extends DataSource {
    private String uri;
    private String username;
    private String password;
}
