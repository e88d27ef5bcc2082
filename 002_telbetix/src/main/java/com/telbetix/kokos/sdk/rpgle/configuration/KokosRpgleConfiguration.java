package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.dbnative.ConnectionConfig;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RPGLE runtime settings of the ME (the "rpgle" section of its configuration file), and the
 * native-DB connections of each user app.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class KokosRpgleConfiguration {
    private static KokosRpgleConfiguration instance = new KokosRpgleConfiguration();

    private CompilationTrigger compilationTrigger = CompilationTrigger.DEMAND;
    private SymbolTableConfiguration symbolTableConfiguration = new SymbolTableConfiguration();
    @JsonIgnore
    private final Map<String, List<ConnectionConfig>> reloadConnectionConfigs = new ConcurrentHashMap<>();

    public static KokosRpgleConfiguration getInstance() {
        return instance;
    }

    static void setInstance(KokosRpgleConfiguration configuration) {
        instance = configuration;
    }
}
