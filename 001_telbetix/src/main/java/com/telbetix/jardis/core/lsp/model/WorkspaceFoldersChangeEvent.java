/*
 * The workspace folders added and removed by one change; JarikoWorkspaceHandler applies the
 * removals before the additions.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class WorkspaceFoldersChangeEvent {
	private List<WorkspaceFolder> added;
	private List<WorkspaceFolder> removed;

	public List<WorkspaceFolder> getAdded() {
		return added;
	}

	public List<WorkspaceFolder> getRemoved() {
		return removed;
	}
}
