/*
 * Open notification parameters: the whole document item, its uri plus full text.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidOpenTextDocumentParams {
	private TextDocumentItem textDocument;

	public TextDocumentItem getTextDocument() {
		return textDocument;
	}
}
