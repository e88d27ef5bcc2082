package com.telbetix.jardis.jariko.commons;

/**
 * Immutable result of the LSP start callback. The default callback uses an empty token id.
 */
public class OnStartLspSessionResult {
    private final String tokenId;

    public OnStartLspSessionResult(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTokenId() {
        return tokenId;
    }
}
