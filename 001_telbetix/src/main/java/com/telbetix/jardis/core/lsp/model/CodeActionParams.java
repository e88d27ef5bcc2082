/*
 * Parameters of a code action request; only the target document is read.
 */
package com.telbetix.jardis.core.lsp.model;

public class CodeActionParams {
	private TextDocumentIdentifier textDocument;

	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}
}
