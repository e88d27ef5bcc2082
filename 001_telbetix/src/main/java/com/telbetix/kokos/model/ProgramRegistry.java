package com.telbetix.kokos.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Programs by name with their runtime, and services by the name a FUN gives them.
 */
public class ProgramRegistry {
    private final Map<String, KokosRuntimes> programs = new HashMap<>();
    private final Map<String, KokosService> services = new HashMap<>();

    public Map<String, KokosRuntimes> getPrograms() {
        return programs;
    }

    public Map<String, KokosService> getServices() {
        return services;
    }
}
