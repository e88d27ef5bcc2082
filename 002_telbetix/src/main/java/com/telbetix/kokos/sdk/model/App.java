package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An app of the ME configuration. Libraries keep their configured order: the first one holding
 * a file wins.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class App {
    private String description;
    @Getter(AccessLevel.NONE)
    private boolean develop;
    private Registry registry = new Registry();
    private LinkedHashMap<String, SourceLibrary> libraries = new LinkedHashMap<>();
    private Map<String, DataSource> dataSources = new HashMap<>();
    private RelationalDatabaseDataSource defaultRelationalDatasource;
    private Map<String, String> otherConfigs;
    private Rpgle rpgle = new Rpgle();

    public boolean getDevelop() {
        return develop;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rpgle {
        /**
         * Folder of the FUN statistics TSV files; null writes none.
         */
        private String basePathFunStatistics;
    }
}
