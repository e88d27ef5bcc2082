/*
 * Holds the settings for polyglot execution: source libraries, config folders, program registry,
 * compilation trigger, Jariko logging and options, reload connections, symbol table settings and
 * an RPG compiler manager. Instances come only from a provider function registered statically.
 * getInstance(env) applies that provider, so caching and per-environment behaviour are up to the
 * provider. Each path getter resolves every library path against runtime variables for a user and
 * appends a fixed subfolder. The dev flag makes getProgramRegistry reload the registry from the
 * libraries instead of returning the stored one.
 */
package com.telbetix.kokos.polyglot.config;

import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.model.Config;
import com.telbetix.kokos.model.KokosUser;
import com.telbetix.kokos.model.ProgramRegistry;
import com.telbetix.kokos.model.SourceLibrary;
import com.telbetix.kokos.polyglot.register.ProgramRegistryManager;
import com.telbetix.kokos.polyglot.rpg.CompilationTrigger;
import com.telbetix.kokos.polyglot.rpg.RpgCompilerMgr;
import com.telbetix.kokos.util.EnvironmentVariableManager;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

public class KokosPolyglotConfiguration {
    // Must be set through registerKokosPolyglotConfigurationProvider before getInstance is called
    private static Function<String, KokosPolyglotConfiguration> KOKOS_POLYGLOT_CONFIGURATION_PROVIDER;

    /**
     * Subfolder names appended to each resolved library root. For example, a library resolving to
     * /opt/lib yields /opt/lib/rpg and /opt/lib/js, and /opt/lib/bin for compiled output.
     */
    public static final String BIN_SOURCE_PATH = "bin";
    public static final String RPG_SOURCE_PATH = "rpg";
    public static final String JAVA_SOURCE_PATH = "java";
    public static final String JS_SOURCE_PATH = "js";
    public static final String XML_SOURCE_PATH = "xml";
    public static final String SPL_SOURCE_PATH = "spl";
    public static final String RELOAD_METADATA_SOURCE_PATH = "reload-metadata";
    public static final String JAVA_PROGRAM_PACKAGE = "com.telbetix.kokos.dsl.java.programs";
    public static final String JAVA_SERVICE_PACKAGE = "com.telbetix.kokos.dsl.java.services";

    public static final String PROGRAM_REGISTRY_FILENAME = "register.yaml";

    public static final String RELOAD_TABLES_CONFIG_PATH = "reload-tables";

    private List<SourceLibrary> libraries = new ArrayList<>();

    private List<Config> configurations = new ArrayList<>();

    private ProgramRegistry programRegistry = new ProgramRegistry();

    private CompilationTrigger compilationTrigger = CompilationTrigger.DEMAND;

    private String sourceLocation = "standard";

    private Properties jarikoLogConfig = new Properties();

    private Options jarikoOptions = new Options();

    private List<ConnectionConfig> reloadConnectionConfig = new ArrayList<>();

    private SymbolTableConfiguration symbolTable = new SymbolTableConfiguration();

    /**
     * The default manager's supplier builds a fresh Configuration with new default Options, not
     * jarikoOptions. Only setJarikoOptions ties the compiler to the configured options.
     */
    private RpgCompilerMgr rpgCompilerMgr = new RpgCompilerMgr(() -> {
        Configuration conf = new Configuration();
        conf.setOptions(new Options());
        return conf;
    });

    /**
     * While false, getProgramRegistry returns the stored programRegistry and ignores the user.
     */
    private boolean dev = false;
    /**
     * Set the application-specific KokosPolyglotConfiguration provider
     * The provider will be used when we get an instance of KokosPolyglotConfiguration

     * @param kokosPolyglotConfigurationProvider method that will be used as load configuration
     */
    public static void registerKokosPolyglotConfigurationProvider(Function<String, KokosPolyglotConfiguration> kokosPolyglotConfigurationProvider) {
        // A single static provider serves every caller of getInstance, and registering again
        // replaces it.
        KOKOS_POLYGLOT_CONFIGURATION_PROVIDER = kokosPolyglotConfigurationProvider;
    }

    public static KokosPolyglotConfiguration getInstance(String env) {
        // Fails with NullPointerException and this message if no provider has been registered yet.
        Objects.requireNonNull(KOKOS_POLYGLOT_CONFIGURATION_PROVIDER, "You need register kokos polyglot configuration supplier");
        return KOKOS_POLYGLOT_CONFIGURATION_PROVIDER.apply(env);
    }

    public static KokosPolyglotConfiguration getInstance() {
        // Passes a null environment; what that yields depends on the registered provider.
        return getInstance(null);
    }

    public ProgramRegistry getProgramRegistry(KokosUser user) {
        // The rebuilt libraries carry only the resolved path. The registry is loaded afresh from
        // them on every call, and the stored programRegistry is not consulted.
        if (dev) {
            List<SourceLibrary> libs = new ArrayList<>();
            for (SourceLibrary lib : this.libraries) {
                String path = EnvironmentVariableManager.resolveRuntimeVariables(lib.getPath().toString(), user);
                SourceLibrary sourceLib = new SourceLibrary();
                sourceLib.setPath(Paths.get(path));
                libs.add(sourceLib);
            }
            return ProgramRegistryManager.load(libs);
        }
        return programRegistry;
    }

    public void setProgramRegistry(ProgramRegistry programRegistry) {
        // Ignored while dev is true.
        this.programRegistry = programRegistry;
    }

    public CompilationTrigger getCompilationTrigger() {
        return compilationTrigger;
    }

    public void setCompilationTrigger(CompilationTrigger compilationTrigger) {
        this.compilationTrigger = compilationTrigger;
    }

    public String getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public Properties getJarikoLogConfig() {
        return jarikoLogConfig;
    }

    public void setJarikoLogConfig(Properties jarikoLogConfig) {
        this.jarikoLogConfig = jarikoLogConfig;
    }

    public List<ConnectionConfig> getReloadConnectionConfig() {
        return reloadConnectionConfig;
    }

    public void setReloadConnectionConfig(List<ConnectionConfig> reloadConnectionConfig) {
        this.reloadConnectionConfig = reloadConnectionConfig;
    }

    public SymbolTableConfiguration getSymbolTableConfiguration() {
        return symbolTable;
    }

    public void setSymbolTableConfiguration(SymbolTableConfiguration symbolTable) {
        this.symbolTable = symbolTable;
    }

    public RpgCompilerMgr getRpgCompilerMgr() {
        return rpgCompilerMgr;
    }

    public Options getJarikoOptions() {
        return jarikoOptions;
    }

    /**
     * Replaces the compiler manager, dropping the previous one. Every Configuration the new
     * supplier builds gets this same options instance.
     */
    public void setJarikoOptions(Options options) {
        this.jarikoOptions = options;
        rpgCompilerMgr = new RpgCompilerMgr(() -> {
            Configuration conf = new Configuration();
            conf.setOptions(options);
            return conf;
        });
    }

    public List<SourceLibrary> getLibraries() {
        return libraries;
    }

    public void setLibraries(List<SourceLibrary> libraries) {
        this.libraries = libraries;
    }

    /**
     * Returns one path per library, in list order, and an empty list when no libraries are set.
     */
    public List<Path> getRpgSourcePaths(KokosUser user) {
        List<Path> paths = new ArrayList<>();
        for (SourceLibrary lib : this.libraries) {
            String path = EnvironmentVariableManager.resolveRuntimeVariables(lib.getPath().toString(), user);
            paths.add(Paths.get(path, RPG_SOURCE_PATH));
        }
        return paths;
    }

    /**
     * Only the first library is used. With libraries /a and /b this gives /a/bin, and with no
     * libraries it returns null.
     */
    public Path getCompiledSourcePath(KokosUser user) {
        if (libraries.size() > 0) {
            String path = EnvironmentVariableManager.resolveRuntimeVariables(libraries.get(0).getPath().toString(), user);
            return Paths.get(path, BIN_SOURCE_PATH);
        }
        return null;
    }

    public List<Path> getReloadMetadataSourcePaths(KokosUser user) {
        List<Path> paths = new ArrayList<>();
        for (SourceLibrary lib : this.libraries) {
            String path = EnvironmentVariableManager.resolveRuntimeVariables(lib.getPath().toString(), user);
            paths.add(Paths.get(path, RELOAD_METADATA_SOURCE_PATH));
        }
        return paths;
    }

    public List<Path> getJsSourcePaths(KokosUser user) {
        List<Path> paths = new ArrayList<>();
        for (SourceLibrary lib : this.libraries) {
            String path = EnvironmentVariableManager.resolveRuntimeVariables(lib.getPath().toString(), user);
            paths.add(Paths.get(path, JS_SOURCE_PATH));
        }
        return paths;
    }

    public List<Path> getSplSourcePaths(KokosUser user) {
        List<Path> paths = new ArrayList<>();
        for (SourceLibrary lib : this.libraries) {
            String path = EnvironmentVariableManager.resolveRuntimeVariables(lib.getPath().toString(), user);
            paths.add(Paths.get(path, SPL_SOURCE_PATH));
        }
        return paths;
    }

    public List<Path> getXmlSourcePaths(KokosUser user) {
        List<Path> paths = new ArrayList<>();
        for (SourceLibrary lib : this.libraries) {
            String path = EnvironmentVariableManager.resolveRuntimeVariables(lib.getPath().toString(), user);
            paths.add(Paths.get(path, XML_SOURCE_PATH));
        }
        return paths;
    }

    public List<Config> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<Config> configurations) {
        this.configurations = configurations;
    }

    /**
     * Unlike library paths, config paths are not resolved against user variables. For example, a
     * config at /etc/app with key "reload-tables" gives /etc/app/reload-tables.
     */
    public List<Path> getSpecificConfigPaths(String key) {
        List<Path> paths = new ArrayList<>();
        for (Config cfg : this.configurations) {
            paths.add(cfg.getPath().resolve(key));
        }
        return paths;
    }

    public boolean isDev() {
        return this.dev;
    }

    public void setDev(boolean dev) {
        this.dev = dev;
    }
}
