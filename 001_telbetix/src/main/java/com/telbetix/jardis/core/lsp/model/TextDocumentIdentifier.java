/*
 * Names a text document by its URI alone.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentIdentifier {
	private String uri;

	public String getUri() {
		return uri;
	}
}
