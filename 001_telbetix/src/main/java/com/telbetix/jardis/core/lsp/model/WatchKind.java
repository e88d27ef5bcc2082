package com.telbetix.jardis.core.lsp.model;

public enum WatchKind {
	Create(1), Change(2), Delete(4);

	private final int value;

	WatchKind(int value) {
		this.value = value;
	}

	/**
	 * The number LSP sends for it.
	 */
	public int getValue() {
		return value;
	}
}
