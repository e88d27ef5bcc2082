/*
 * Holds the configuration folders of the serverless runtime and derives the sqld folder of each
 * one. Instances come from a provider registered in a static field, which must be set before
 * getInstance is called.
 */
package com.telbetix.kokos.serverless.config;

import com.telbetix.kokos.model.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * The configuration folders of the serverless runtime, served by the registered provider.
 */
public class KokosConfiguration {
    public static final String SQLD_CONFIG_PATH = "sqld";

    /**
     * There is one provider for the whole JVM; a later registration replaces an earlier one.
     */
    private static Function<String, KokosConfiguration> KOKOS_CONFIGURATION_PROVIDER;

    /**
     * Empty until setConfigs is called, so getSqldConfigPaths returns an empty list until then.
     */
    private List<Config> configs = new ArrayList<>();

    public static void registerKokosConfigurationProvider(Function<String, KokosConfiguration> kokosConfigurationProvider) {
        KOKOS_CONFIGURATION_PROVIDER = kokosConfigurationProvider;
    }

    public static KokosConfiguration getInstance() {
        // Without a registered provider, this throws NullPointerException with the given message.
        Objects.requireNonNull(KOKOS_CONFIGURATION_PROVIDER, "You need register kokos configuration supplier");
        // The provider always receives null as its argument.
        return KOKOS_CONFIGURATION_PROVIDER.apply(null);
    }

    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }

    /**
     * The sqld subfolder of each configuration folder, where the £SQLD connections are described.
     */
    public List<Path> getSqldConfigPaths() {
        List<Path> paths = new ArrayList<>();
        for (Config config : configs) {
            paths.add(config.getPath().resolve(SQLD_CONFIG_PATH));
        }
        return paths;
    }
}
