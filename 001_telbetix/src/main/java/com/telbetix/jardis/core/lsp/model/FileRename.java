package com.telbetix.jardis.core.lsp.model;

public class FileRename {
	private String oldUri;
	private String newUri;

	public String getOldUri() {
		return oldUri;
	}
}
