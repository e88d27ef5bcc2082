/*
 * The full set of diagnostics for one document URI. In LSP a new publish replaces the earlier set,
 * so an empty list clears it.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class PublishDiagnosticsParams {
	private String uri;
	private List<Diagnostic> diagnostics;

	public void setUri(String uri) {
		this.uri = uri;
	}

	public List<Diagnostic> getDiagnostics() {
		return diagnostics;
	}

	public void setDiagnostics(List<Diagnostic> diagnostics) {
		this.diagnostics = diagnostics;
	}
}
