/*
 * Builds the connection list for the native-DB layer. It reads each library's table configuration
 * in the libraries' map order and appends one ConnectionConfig per entry. A library without the
 * file is skipped. Any entry whose data source is missing or not relational stops the whole load.
 */
package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The native-DB connections of RPG programs: table_configuration.yaml of each library lists the
 * files ("*" for any other) with the id of the relational data source that holds each.
 */
public class TableConfigurationManager {
    public static final String TABLE_CONFIGURATION_FILE = "table_configuration.yaml";

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    public static List<ConnectionConfig> load(Map<String, SourceLibrary> libraries, Map<String, DataSource> dataSources) throws IOException {
        List<ConnectionConfig> connections = new ArrayList<>();
        for (SourceLibrary library : libraries.values()) {
            Path file = library.getPath().resolve(TABLE_CONFIGURATION_FILE);
            if (!Files.exists(file)) {
                continue;
            }
            // Each entry is a map with the keys file and dataSource, for example file: ORDERS,
            // dataSource: main.
            for (Map<String, String> table : YAML.readValue(file.toFile(), new TypeReference<List<Map<String, String>>>() {})) {
                DataSource dataSource = dataSources.get(table.get("dataSource"));
                if (!(dataSource instanceof RelationalDatabaseDataSource db)) {
                    throw new IllegalArgumentException("No relational data source " + table.get("dataSource") + " for " + table.get("file") + " in " + file);
                }
                connections.add(new ConnectionConfig(table.getOrDefault("file", "*"), "jdbc:" + db.getUri(), db.getUsername(), db.getPassword(), null, null, Map.of()));
            }
        }
        return connections;
    }
}
