package com.telbetix.jardis.core.lsp.model;

/**
 * text is there when the save options ask for it.
 */
public class DidSaveTextDocumentParams {
	private TextDocumentIdentifier textDocument;
	private String text;

	public TextDocumentIdentifier getTextDocument() {
		return textDocument;
	}

	public String getText() {
		return text;
	}
}
