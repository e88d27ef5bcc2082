package com.telbetix.kokos.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The user of a request: app is the key of the user's app (environment) in the ME configuration.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KokosUser {
    private String username;
    private String sessionId;
    private String app;
}
