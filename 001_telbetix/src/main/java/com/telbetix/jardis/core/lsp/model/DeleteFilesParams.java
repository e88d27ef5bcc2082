/*
 * Parameters of file deletion calls, with one FileDelete per deleted file.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DeleteFilesParams {
	private List<FileDelete> files;

	public List<FileDelete> getFiles() {
		return files;
	}
}
