package com.telbetix.jardis.core.lsp.model;

public enum TextDocumentSyncKind {
	NONE(0), FULL(1), INCREMENTAL(2);

	private final int value;

	TextDocumentSyncKind(int value) {
		this.value = value;
	}

	/**
	 * The number LSP sends for it.
	 */
	public int getValue() {
		return value;
	}
}
