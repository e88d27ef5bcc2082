/*
 * One edit: the range to replace and the text that replaces it.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextEdit {
	private Range range;
	private String newText;

	public void setRange(Range range) {
		this.range = range;
	}

	public void setNewText(String newText) {
		this.newText = newText;
	}
}
