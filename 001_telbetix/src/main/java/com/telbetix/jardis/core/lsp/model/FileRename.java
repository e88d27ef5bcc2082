/*
 * One renamed file; only its old URI is read.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileRename {
	private String oldUri;

	public String getOldUri() {
		return oldUri;
	}
}
