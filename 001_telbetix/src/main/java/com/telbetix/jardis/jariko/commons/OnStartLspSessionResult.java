/*
 * Immutable pair of a token id and a data map, returned by the LSP session start callback. The
 * one-argument constructor supplies an empty map, and the other stores the given map as is,
 * without copying it.
 */
package com.telbetix.jardis.jariko.commons;

import java.util.Collections;
import java.util.Map;

public class OnStartLspSessionResult {
    private final String tokenId;
    private final Map<String, Object> data;

    public OnStartLspSessionResult(String tokenId) {
        this(tokenId, Collections.emptyMap());
    }

    /**
     * data goes to the client in the initialize result.
     */
    public OnStartLspSessionResult(String tokenId, Map<String, Object> data) {
        this.tokenId = tokenId;
        this.data = data;
    }

    public String getTokenId() {
        return tokenId;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
