/*
 * Completion option telling the client whether completion items can be resolved.
 */
package com.telbetix.jardis.core.lsp.model;

public class CompletionOptions {
	private boolean resolveProvider;

	public void setResolveProvider(boolean resolveProvider) {
		this.resolveProvider = resolveProvider;
	}
}
