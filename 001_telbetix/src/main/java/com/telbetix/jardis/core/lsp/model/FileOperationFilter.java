/*
 * A filter for file operations: the URI scheme and a glob pattern a file must match.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileOperationFilter {
	private String scheme;
	private FileOperationPattern pattern;

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setPattern(FileOperationPattern pattern) {
		this.pattern = pattern;
	}
}
