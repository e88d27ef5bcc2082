package com.telbetix.kokos.sdk.rpgle.configuration;

/**
 * When RPGLE sources are compiled to BIN: never (always interpreted from source) or on demand,
 * when the BIN is missing or older than its source.
 */
public enum CompilationTrigger {
    NEVER,
    DEMAND
}
