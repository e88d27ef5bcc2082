/*
 * A workspace folder as the client reports it; only its URI has a getter here.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceFolder {
	private String uri;
	private String name;

	public String getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return "WorkspaceFolder{" + "uri=" + uri + ", " + "name=" + name + '}';
	}
}
