/*
 * Parameters of file rename calls, with one FileRename per file.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class RenameFilesParams {
	private List<FileRename> files;

	public List<FileRename> getFiles() {
		return files;
	}
}
