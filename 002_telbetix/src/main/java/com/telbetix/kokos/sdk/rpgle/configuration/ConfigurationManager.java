package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.rpgle.JardisService;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/**
 * Loads the ME configuration, a YAML file named by the system property kokos.configuration, else
 * by the environment variable KOKOS_CONFIGURATION, else configuration.yaml of the working folder.
 * Its microExecutorId, when set, names this instance instead of the program's id; relative library
 * paths are taken from the file's folder. A "jardis" in its "rpgle" section starts the ME's Jardis
 * server on the ports given there.
 */
public class ConfigurationManager {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T extends MicroExecutorBaseConfiguration> T init(String microExecutorId, Class<T> configurationClass, Map<String, String> metadata) throws Exception {
        Path file = Path.of(System.getProperty("kokos.configuration",
                Objects.requireNonNullElse(System.getenv("KOKOS_CONFIGURATION"), "configuration.yaml"))).toAbsolutePath();
        JsonNode tree = YAML.readTree(file.toFile());
        T configuration = YAML.treeToValue(tree, configurationClass);
        if (configuration.getMicroExecutorId() == null) {
            configuration.setMicroExecutorId(microExecutorId);
        }
        configuration.setMicroExecutorMetadata(metadata);
        configuration.getApps().values().forEach(app -> app.getLibraries().values()
                .forEach(library -> library.setPath(file.getParent().resolve(library.getPath()))));
        MicroExecutorBaseConfiguration.setInstance(configuration);
        KokosRpgleConfiguration.setInstance(tree.has("rpgle")
                ? YAML.treeToValue(tree.get("rpgle"), KokosRpgleConfiguration.class) : new KokosRpgleConfiguration());
        KokosRpgleConfiguration.Jardis jardis = KokosRpgleConfiguration.getInstance().getJardis();
        if (jardis != null) {
            JardisService.setJardisConfiguration(jardis.getPort(), jardis.getShutdownPort(), jardis.getShutdownPassword());
            JardisService.getInstance().start();
        }
        return configuration;
    }
}
