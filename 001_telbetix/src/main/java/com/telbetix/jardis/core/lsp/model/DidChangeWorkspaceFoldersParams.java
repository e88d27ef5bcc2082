/*
 * A workspace folder change, wrapped in a single event object.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidChangeWorkspaceFoldersParams {
	private WorkspaceFoldersChangeEvent event;

	public WorkspaceFoldersChangeEvent getEvent() {
		return event;
	}
}
