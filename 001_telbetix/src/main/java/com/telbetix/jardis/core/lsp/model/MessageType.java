package com.telbetix.jardis.core.lsp.model;

public enum MessageType {
	Error(1), Warning(2), Info(3), Log(4);

	private final int value;

	MessageType(int value) {
		this.value = value;
	}

	/**
	 * The number LSP sends for it.
	 */
	public int getValue() {
		return value;
	}
}
