/*
 * Option telling the client whether document links can be resolved.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentLinkOptions {
	private boolean resolveProvider;

	public void setResolveProvider(boolean resolveProvider) {
		this.resolveProvider = resolveProvider;
	}
}
