package com.telbetix.jardis.core.lsp.model;

/**
 * A client capability that WorkspaceClient names; the server reads none of its fields.
 */
public class SemanticTokensWorkspaceClientCapabilities {
}
