package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telbetix.dbnative.ConnectionConfig;
import com.telbetix.kokos.sdk.rpgle.RpgCompilerMgr;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.Options;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RPGLE runtime settings of the ME (the "rpgle" section of its configuration file): when
 * programs are compiled, the interpreter options and log settings, the store of program memory
 * (none: kept in the process), the Jardis server (none: not started), and the native-DB
 * connections of each user app.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class KokosRpgleConfiguration {
    private static KokosRpgleConfiguration instance = new KokosRpgleConfiguration();

    private CompilationTrigger compilationTrigger = CompilationTrigger.DEMAND;
    private SymbolTableConfiguration symbolTableConfiguration;
    private Options jarikoOptions = new Options();
    private Properties jarikoLogConfig = new Properties();
    private Jardis jardis;
    @JsonIgnore
    private final RpgCompilerMgr rpgCompilerMgr = new RpgCompilerMgr(() -> {
        Configuration configuration = new Configuration();
        configuration.setOptions(jarikoOptions);
        return configuration;
    });
    @JsonIgnore
    private final Map<String, List<ConnectionConfig>> reloadConnectionConfigs = new ConcurrentHashMap<>();

    public static KokosRpgleConfiguration getInstance() {
        return instance;
    }

    static void setInstance(KokosRpgleConfiguration configuration) {
        instance = configuration;
    }

    /**
     * The ports of the ME's Jardis server, and the password its shutdown port takes.
     */
    @Getter
    @Setter
    public static class Jardis {
        private int port = 9091;
        private int shutdownPort = 9092;
        private String shutdownPassword = "";
    }
}
