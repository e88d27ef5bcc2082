/*
 * A glob pattern that file operation filters match paths against.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileOperationPattern {
	private String glob;

	public void setGlob(String glob) {
		this.glob = glob;
	}
}
