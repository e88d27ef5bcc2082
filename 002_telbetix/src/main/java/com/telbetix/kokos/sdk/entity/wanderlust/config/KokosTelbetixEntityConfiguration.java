package com.telbetix.kokos.sdk.entity.wanderlust.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustBootstrap;

/**
 * Holds the mapper of the YAML entity definitions.
 */
public class KokosTelbetixEntityConfiguration {
    private static final KokosTelbetixEntityConfiguration INSTANCE = new KokosTelbetixEntityConfiguration();

    private final ObjectMapper yamlEntityDefinitionMapper = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static KokosTelbetixEntityConfiguration getInstance() {
        // The built-in data source kinds must be known before a definition is read.
        WanderlustBootstrap.initialize();
        return INSTANCE;
    }

    public ObjectMapper getYamlEntityDefinitionMapper() {
        return yamlEntityDefinitionMapper;
    }
}
