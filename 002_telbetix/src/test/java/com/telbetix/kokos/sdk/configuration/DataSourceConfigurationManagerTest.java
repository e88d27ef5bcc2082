/*
 * Loads the data sources declared in the examples' library for a user, then substitutes variables
 * given as a map. The assertions show the user's USERNAME reaching the username, and show that
 * substitution returns new data sources while the loaded ones keep their placeholder.
 */
package com.telbetix.kokos.sdk.configuration;

import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DataSourceConfigurationManagerTest {

    @Test
    void libraryDataSourcesTakeTheVariablesOfUserAndSession() throws Exception {
        KokosUser user = new KokosUser();
        user.setUsername("ann");
        user.setApp("demo");
        SourceLibrary library = new SourceLibrary();
        library.setPath(Path.of("../examples/me/lib"));
        // A LinkedHashMap keeps the libraries in insertion order. The user supplies USERNAME and
        // APP for the ${...} substitution at load time.
        Map<String, DataSource> loaded = DataSourceConfigurationManager.loadAtRuntime(new LinkedHashMap<>(Map.of("main", library)), user);
        RelationalDatabaseDataSource playground = loaded.get("playground").asRelationalDatabase();
        assertEquals("postgresql://127.0.0.1:5432/demo", playground.getUri());
        assertEquals("ann", playground.getUsername());

        // Variables missing from the user are filled here. The assertion on the original
        // playground object shows it is left unchanged.
        Map<String, DataSource> replaced = DataSourceConfigurationManager.replaceVariablesInDatasources(loaded, Map.of("KOKOS_DB_PASSWORD", "secret"));
        assertEquals("secret", replaced.get("playground").asRelationalDatabase().getPassword());
        assertEquals("${KOKOS_DB_PASSWORD}", playground.getPassword());
    }
}
