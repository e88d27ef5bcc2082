package com.telbetix.jardis.core.lsp.model;

import java.util.List;
import java.util.Map;

/**
 * The edits of each document, by document URI.
 */
public class WorkspaceEdit {
	private Map<String, List<TextEdit>> changes;

	public void setChanges(Map<String, List<TextEdit>> changes) {
		this.changes = changes;
	}
}
