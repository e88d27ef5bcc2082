package com.telbetix.kokos.me.sandbox;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.me.configuration.KokosConfiguration;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.SourceLibrary;
import com.telbetix.kokos.sdk.model.datasource.DataSource;
import com.telbetix.kokos.sdk.model.datasource.RelationalDatabaseDataSource;
import com.telbetix.kokos.sdk.rpgle.configuration.KokosRpgleConfiguration;
import com.telbetix.kokos.sdk.rpgle.configuration.TableConfigurationManager;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.variable.VariableManager;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that create the shared sandbox objects and per-user sandboxes, using SQL scripts
 * and files taken from resources.
 */
public class SandboxManager {

    /**
     * Each path is resolved both against RESOURCE_BASE_DIR, to read it, and against the user's
     * sandbox library, to write it. The layout is therefore mirrored one to one.
     */
    private static final List<Path> SANDBOX_SOURCES = List.of(
            Path.of("JASRC", "MUBASE.rpgle"),
            Path.of("SCP_SCH", "MUBASE.sch"),
            Path.of("SCP_LAY", "MUBASE.lay"),
            Path.of("SCP_CLO", "S_ALL.clo"),
            Path.of("RELOAD_METADATA", "MUBASE0L.json"),
            Path.of("registry.yaml"),
            Path.of("table_definition.yaml")
    );

    private static final Path RESOURCE_BASE_DIR = Paths.get("libraries", "sandbox");

    private static final String SANDBOX_DATA_SOURCE_ID = "relational_db_sandbox";

    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxManager.class.getName());

    private static final String DATABASE_NAME = "sandbox";

    // -- Methods --

    /**
     * Creates the infrastructure necessary to support the sandbox environment. This method
     * ensures that all required configurations or setups for the sandbox are established.
     *
     * @throws Exception If an error occurs during the infrastructure creation process.
     */
    public static void createInfrastructure(RelationalDatabaseDataSource defaultRelationDatabase) throws Exception {
        // There is no user at this level, so null is passed. Only the configuration-derived
        // variables from createSandboxVariables are available to the init script.
        executeJDBCScripts(
                List.of(
                        "scripts/SBX_JDBC_INIT.sql"
                ),
                defaultRelationDatabase,
                null,
                createSandboxVariables()
        );
    }

    /**
     * Creates a sandbox environment for the specified user within the given application and environment context.
     * This method initializes the user-specific configurations and resources of the sandbox.
     *
     * @param context The execution context containing all necessary information about the application environment,
     *                user details, and configuration specifications required for sandbox creation.
     * @throws Exception If an error occurs during the sandbox creation process.
     */
    public static void createUserSandbox(ExecutionContext context) throws Exception {
        // The app must register a library under the key "sandbox". A missing entry fails here,
        // before anything is written.
        SourceLibrary sandboxLib = context.getApp().getLibraries().get("sandbox");
        if (sandboxLib == null) {
            throw new Exception("Sandbox library not found in sandbox environment");
        }

        // The existence of the sandbox directory is the only "already created" marker. If it
        // exists, every step below is skipped, including the SQL scripts. A directory left behind
        // by a failed run is therefore never completed.
        if (!Files.exists(sandboxLib.getPath())) {

            // Step 1: Copies all required source files from resources into the user's sandbox directory.
            for (Path src : SANDBOX_SOURCES) {
                Path sourcePath = sandboxLib.getPath().resolve(src);
                SourceManager.copyAndPasteResource(RESOURCE_BASE_DIR.resolve(src).toString(), sourcePath);
            }

            String rawDataSourceDefinition = SourceManager.getFileFromResource(RESOURCE_BASE_DIR.resolve("data_source_definition.yaml").toString());

            // Step 2: Fetches the default relational database URI from the application's data sources and builds the sandbox database URI.
            URI defaultRelationalDatabaseUri = new URI(context.getApp().getDataSources().get("default_relational_db_playground").asRelationalDatabase().getUri());
            // The query is rebuilt from scratch, so any query on the playground URI is dropped.
            // currentSchema is the user's username, which gives each user a separate schema inside
            // the one "sandbox" database.
            String queryParams = "stringType=unspecified"
                    + "&user=" + URLEncoder.encode(KokosConfiguration.getInstance().getSandbox().getUsername(), StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(KokosConfiguration.getInstance().getSandbox().getPassword(), StandardCharsets.UTF_8)
                    + "&currentSchema=" + URLEncoder.encode(context.getUser().getUsername(), StandardCharsets.UTF_8);

            // The query is already encoded, so it is appended as is: the multi-argument
            // constructor would quote its '%' again. A fragment would end up in the last parameter,
            // so none is carried over.
            URI sandboxDatabaseURI = URI.create(new URI(
                    defaultRelationalDatabaseUri.getScheme(),
                    defaultRelationalDatabaseUri.getUserInfo(),
                    defaultRelationalDatabaseUri.getHost(),
                    defaultRelationalDatabaseUri.getPort(),
                    "/" + DATABASE_NAME,
                    null,
                    null) + "?" + queryParams);

            // Step 3: Resolves runtime variables in the data source definition and writes it back to the user's sandbox directory.
            String dataSourceDefinition = VariableManager.resolveRuntimeVariables(rawDataSourceDefinition, context.getUser(), Map.of("SANDBOX_DB_URI", sandboxDatabaseURI.toString()));
            // This must happen before Step 4, which reloads data sources from the libraries. Step
            // 5 looks up relational_db_sandbox in the app's data sources. Those are only reloaded
            // in develop mode, so otherwise the entry must already be present.
            Files.writeString(sandboxLib.getPath().resolve("data_source_definition.yaml"), dataSourceDefinition);

            // Step 4: If in development mode, loads data sources and table configurations for reloading.
            if(context.getApp().getDevelop()){
                Map<String, DataSource> dataSourceMap = DataSourceConfigurationManager.loadAtRuntime(context.getApp().getLibraries(), context.getUser());
                context.getApp().setDataSources(dataSourceMap);
                List<ConnectionConfig> configList = TableConfigurationManager.load(context.getApp().getLibraries(), dataSourceMap);
                // Reload configs are keyed by the user's app, so a later sandbox creation in the
                // same app replaces this list.
                KokosRpgleConfiguration.getInstance().getReloadConnectionConfigs().put(context.getUser().getApp(), configList);
            }

            // Step 5: Executes necessary JDBC scripts to create the sandbox schema for the user.
            executeJDBCScripts(
                    Arrays.asList("scripts/SBX_JDBC_CREATE.sql", "scripts/SBX_JDBC_DELETE.sql", "scripts/SBX_JDBC_INSERT.sql"),
                    context.getApp().getDataSources().get(SANDBOX_DATA_SOURCE_ID).asRelationalDatabase(),
                    context.getUser(),
                    createSandboxVariables()
            );
        }
    }

    // -- Private Methods --

    /**
     * Executes JDBC scripts on a given relational database data source.
     *
     * @param scriptPaths      List of paths to the SQL scripts to be executed.
     * @param dataSource       The relational database data source where the scripts will be executed.
     * @param user             The Kokos user used to resolve the variables within the scripts.
     * @param variables        Map of variables to be resolved within the scripts.
     */
    private static void executeJDBCScripts(
            List<String> scriptPaths,
            RelationalDatabaseDataSource dataSource,
            KokosUser user,
            Map<String, String> variables
    ) throws Exception {
        // Data-source URIs are stored without the "jdbc:" prefix, so it is added here. One
        // connection serves all scripts and is closed when they finish.
        try (Connection connection = DriverManager.getConnection("jdbc:" + dataSource.asRelationalDatabase().getUri())) {
            for (String path : scriptPaths) {
                String sql = VariableManager.resolveRuntimeVariables(SourceManager.getFileFromResource(path), user, variables);

                // The split is a plain split on ";", so a script must not contain ";" inside
                // literals or procedure bodies. A trailing ";" leaves a final piece of only
                // whitespace.
                String[] stmtsSql = sql.split(";");

                for ( String stmtSql : stmtsSql ) {
                    try (Statement stmt = connection.createStatement()) {
                        // A failing statement, including a blank piece, is only logged. The
                        // remaining statements still run and nothing is rolled back, so scripts
                        // must tolerate partial or repeated execution.
                        stmt.executeUpdate(stmtSql);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Creates sandbox variables based on the Kokos configuration. This method retrieves
     * the sandbox username and password from the configuration and maps them to their respective
     * keys, together with the sandbox database name.
     *
     * @return A map containing sandbox-related variable keys and their corresponding values.
     */
    private static Map<String, String> createSandboxVariables() {
        // Map.of rejects null values, so a missing sandbox username or password throws here.
        // "sandbox" must match DATABASE_NAME, which builds the sandbox URI path.
        return Map.of(
                "SANDBOX_DB_USERNAME", KokosConfiguration.getInstance().getSandbox().getUsername(),
                "SANDBOX_DB_PASSWORD", KokosConfiguration.getInstance().getSandbox().getPassword(),
                "SANDBOX_DB", "sandbox"
        );
    }
}
