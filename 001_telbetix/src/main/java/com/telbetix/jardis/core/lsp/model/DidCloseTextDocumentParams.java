/*
 * Close notification parameters, naming only the closed document's identifier.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidCloseTextDocumentParams {
	private TextDocumentIdentifier textDocument;

	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}
}
