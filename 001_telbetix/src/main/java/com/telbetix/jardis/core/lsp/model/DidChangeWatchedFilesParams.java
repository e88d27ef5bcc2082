/*
 * Watched file changes, one FileEvent per created, changed or deleted file.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeWatchedFilesParams {
	private List<FileEvent> changes;

	public List<FileEvent> getChanges() {
		return changes;
	}
}
