package com.telbetix.kokos.sdk.model;

/**
 * Renders as it appears in the routes, e.g. /api/v2/executeFun.
 */
public enum ApiVersion {
    V2;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
