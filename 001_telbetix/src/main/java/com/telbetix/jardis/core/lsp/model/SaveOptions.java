/*
 * Save option: whether the client sends the document text on save.
 */
package com.telbetix.jardis.core.lsp.model;

public class SaveOptions {
	private boolean includeText;

	public void setIncludeText(boolean includeText) {
		this.includeText = includeText;
	}
}
