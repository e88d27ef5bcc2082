package com.telbetix.jardis.core.lsp.model;

/**
 * type is the LSP number: 1 created, 2 changed, 3 deleted.
 */
public class FileEvent {
	private String uri;
	private int type;

	public String getUri() {
		return uri;
	}

	public int getType() {
		return type;
	}
}
