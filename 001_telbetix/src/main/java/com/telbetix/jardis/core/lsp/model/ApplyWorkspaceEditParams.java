/*
 * Parameters asking the client to apply one workspace edit.
 */
package com.telbetix.jardis.core.lsp.model;

public class ApplyWorkspaceEditParams {
	private WorkspaceEdit edit;

	public void setEdit(WorkspaceEdit edit) {
		this.edit = edit;
	}
}
