/*
 * Change notification for one document: its identifier and the ordered list of changes. Each
 * change replaces a range or the whole text.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeTextDocumentParams {
	private TextDocumentIdentifier textDocument;
	private List<TextDocumentContentChangeEvent> contentChanges;

	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}

	public List<TextDocumentContentChangeEvent> getContentChanges() {
		return contentChanges;
	}
}
