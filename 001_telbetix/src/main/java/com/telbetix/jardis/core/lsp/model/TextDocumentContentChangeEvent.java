package com.telbetix.jardis.core.lsp.model;

/**
 * The text that replaces range; with no range, the whole document.
 */
public class TextDocumentContentChangeEvent {
	private Range range;
	private String text;

	public Range getRange() {
		return range;
	}

	public String getText() {
		return text;
	}
}
