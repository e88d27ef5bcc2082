/*
 * Holds the settings of the micro executor in one static instance: setInstance stores it and
 * getInstance returns it, and it is null until setInstance is called. Unknown properties in the
 * input are skipped when Jackson reads it. Each field starts with a default that the loaded
 * configuration may replace.
 */
package com.telbetix.kokos.sdk.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.KeyValueDatabaseDataSource;
import com.telbetix.kokos.sdk.model.datasource.MessageBrokerDataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import lombok.Getter;
import lombok.Setter;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the running micro executor, loaded once at startup: its id and metadata, the
 * apps it serves, the timeouts (milliseconds) and the standard data sources of the ME.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class MicroExecutorBaseConfiguration {
    /**
     * Resolved once, when the class loads; with java.io.tmpdir set to /tmp it is /tmp/kokos.
     */
    public static final Path BASE_TMP_DIR = Path.of(System.getProperty("java.io.tmpdir"), "kokos");

    private static MicroExecutorBaseConfiguration instance;

    private String microExecutorId;
    private Map<String, String> microExecutorMetadata = new HashMap<>();
    /**
     * The default LinkedHashMap keeps the apps in the order they are put in.
     */
    private Map<String, App> apps = new LinkedHashMap<>();
    /**
     * 60000 ms is one minute per FUN run, 3600000 ms one hour per batch run, and 30000 ms thirty
     * seconds per external call.
     */
    private int funExecutionTimeout = 60000;
    private int funBatchExecutionTimeout = 3600000;
    private int timeoutRequestOnExternalCall = 30000;
    /**
     * Each standard data source gets a fixed id through withId, so it has an id even when the
     * configuration gives none.
     */
    private RelationalDatabaseDataSource dataRelationalDBDataSource = withId(new RelationalDatabaseDataSource(), "default_relational_db");
    private DocumentDatabaseDataSource dataDocumentDBDataSource = withId(new DocumentDatabaseDataSource(), "default_document_db");
    private KeyValueDatabaseDataSource keyValueDBDataSource = withId(new KeyValueDatabaseDataSource(), "default_key_value_db");
    private MessageBrokerDataSource messageBrokerDataSource = withId(new MessageBrokerDataSource(), "default_message_broker");

    public static MicroExecutorBaseConfiguration getInstance() {
        return instance;
    }

    public static void setInstance(MicroExecutorBaseConfiguration configuration) {
        instance = configuration;
    }

    /**
     * Returns the same object it was given, so a field initializer can build a data source and set
     * its id in one expression and keep the concrete type.
     */
    private static <T extends DataSource> T withId(T dataSource, String id) {
        dataSource.setId(id);
        return dataSource;
    }
}
