/*
 * Initialize request parameters; only the workspace folders the client opened are read.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class InitializeParams {
	private List<WorkspaceFolder> workspaceFolders;

	public List<WorkspaceFolder> getWorkspaceFolders() {
		return workspaceFolders;
	}
}
