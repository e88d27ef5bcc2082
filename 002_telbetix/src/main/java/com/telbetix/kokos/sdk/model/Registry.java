package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * Routing of an app: aliases (name to service), services (service to ME id), authorizations
 * (service to its authorization service), entities (entity to ME id), handlers (ME id to base
 * URL); defaultHandler takes the services listed nowhere.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Registry {
    private Map<String, String> aliases = new HashMap<>();
    private Map<String, String> services = new HashMap<>();
    private Map<String, String> authorizations = new HashMap<>();
    private Map<String, String> rpgProgramsAliases = new HashMap<>();
    private Map<String, String> entities = new HashMap<>();
    private Map<String, String> handlers = new HashMap<>();
    private String defaultHandler;
}
