/*
 * loadAtRuntime resolves runtime variables in each library path and then in the YAML text itself
 * before parsing, merging the results by id. replaceVariablesInDatasources round-trips each data
 * source through JSON, so variables are substituted in every string field without per-field code.
 * The getStandard methods read from the ME configuration singleton.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.MessageBrokerDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data sources of an app come from the data_source_definition.yaml of its libraries (a list
 * of data sources, each with its type and id; the first library defining an id wins), with the
 * runtime variables of the user resolved; the standard ones are those of the ME configuration.
 */
public class DataSourceConfigurationManager {
    /**
     * Looked for directly inside each library folder, not in subfolders.
     */
    public static final String DATA_SOURCE_DEFINITION_FILE = "data_source_definition.yaml";

    /**
     * Separate YAML mapper that ignores unknown keys, so extra entries in a definition do not make
     * parsing fail.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static Map<String, DataSource> loadAtRuntime(Map<String, SourceLibrary> libraries, KokosUser user) throws IOException {
        Map<String, DataSource> dataSources = new HashMap<>();
        for (SourceLibrary library : libraries.values()) {
            // The library path may itself hold runtime variables, resolved for this user before
            // the path is built.
            Path file = Path.of(VariableManager.resolveRuntimeVariables(library.getPath().toString(), user)).resolve(DATA_SOURCE_DEFINITION_FILE);
            // A library without the file is skipped with no error.
            if (Files.exists(file)) {
                // Substitution happens on the raw text, so resolved values are parsed as YAML
                // where they land.
                String definition = VariableManager.resolveRuntimeVariables(Files.readString(file), user);
                // The file must hold a YAML list; another top-level shape makes readValue throw.
                for (DataSource dataSource : YAML.readValue(definition, new TypeReference<List<DataSource>>() {})) {
                    // putIfAbsent keeps the first data source seen for an id, first in the order
                    // the libraries map iterates, and also within one file.
                    dataSources.putIfAbsent(dataSource.getId(), dataSource);
                }
            }
        }
        return dataSources;
    }

    /**
     * New data sources with the ${NAME} of the given variables resolved in each of their values.
     */
    public static Map<String, DataSource> replaceVariablesInDatasources(Map<String, DataSource> dataSources, Map<String, String> variables) throws IOException {
        // The input map is left untouched; results go into a new map under the same keys.
        Map<String, DataSource> replaced = new HashMap<>();
        for (Map.Entry<String, DataSource> entry : dataSources.entrySet()) {
            // Written as DataSource, given the variables with a null user, then read back as a new
            // object.
            String json = VariableManager.resolveRuntimeVariables(ObjectMapperWrapper.getWriter().forType(DataSource.class).writeValueAsString(entry.getValue()), null, variables);
            replaced.put(entry.getKey(), ObjectMapperWrapper.getReader().forType(DataSource.class).readValue(json));
        }
        return replaced;
    }

    /**
     * Each standard getter asks the configuration singleton on every call rather than caching the
     * result here.
     */
    public static RelationalDatabaseDataSource getStandardRelationalDBDataSource() {
        return MicroExecutorBaseConfiguration.getInstance().getDataRelationalDBDataSource();
    }

    public static DocumentDatabaseDataSource getStandardDocumentDBDataSource() {
        return MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
    }

    public static KeyValueDatabaseDataSource getStandardKeyValueDBDataSource() {
        return MicroExecutorBaseConfiguration.getInstance().getKeyValueDBDataSource();
    }

    public static MessageBrokerDataSource getStandardMessageBrokerDataSource() {
        return MicroExecutorBaseConfiguration.getInstance().getMessageBrokerDataSource();
    }
}
