package com.telbetix.kokos.sdk.configuration;

import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What an ME starts with: its id, the class its configuration file is read into, metadata to log,
 * and a callback that gets the loaded configuration before the server reads it.
 */
@Getter
public class MicroExecutorStartupContext<T extends MicroExecutorConfiguration> {
    private final String microExecutorId;
    private final Class<T> configurationClass;
    @Setter
    private Map<String, String> microExecutorMetadata = new HashMap<>();
    @Setter
    private Consumer<T> callBackFunction;

    public MicroExecutorStartupContext(String microExecutorId, Class<T> configurationClass) {
        this.microExecutorId = microExecutorId;
        this.configurationClass = configurationClass;
    }
}
