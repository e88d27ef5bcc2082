package com.telbetix.kokos.sdk.rpgle.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * The key-value store holding the memory of RPGLE programs; empty user or password: none sent.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SymbolTableConfiguration {
    private String host = "127.0.0.1";
    private int port = 6379;
    private String user = "";
    private String password = "";
    private int db = 0;
}
