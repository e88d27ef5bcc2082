/*
 * An opened document: its URI and its full text.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentItem {
	private String uri;
	private String text;

	public String getUri() {
		return uri;
	}

	public String getText() {
		return text;
	}
}
