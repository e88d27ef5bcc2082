/*
 * Callbacks for workspace file changes, folder changes and command execution. An implementer
 * overrides what it serves, and any callback may throw HandlingRequestError to fail the call with
 * an error code.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;

/**
 * The defaults answer a request with null (no edit) and ignore a notification.
 */
public interface WorkspaceHandler {

	/**
	 * The did-callbacks report a change after it happened and return nothing. The will-callbacks
	 * further down come before the change and may return an edit object.
	 */
	default void onDidCreateFiles(CreateFilesParams params) throws HandlingRequestError {
	}

	default void onDidDeleteFiles(DeleteFilesParams params) throws HandlingRequestError {
	}

	default void onDidChangeWatchedFiles(DidChangeWatchedFilesParams params) throws HandlingRequestError {
	}

	default void onDidChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) throws HandlingRequestError {
	}

	default void onDidRenameFiles(RenameFilesParams params) throws HandlingRequestError {
	}

	default Object onExecuteCommand(ExecuteCommandParams params) throws HandlingRequestError {
		return null;
	}

	default Object onWillCreateFiles(CreateFilesParams params) throws HandlingRequestError {
		return null;
	}

	default Object onWillDeleteFiles(DeleteFilesParams params) throws HandlingRequestError {
		return null;
	}

	default Object onWillRenameFiles(RenameFilesParams params) throws HandlingRequestError {
		return null;
	}
}
