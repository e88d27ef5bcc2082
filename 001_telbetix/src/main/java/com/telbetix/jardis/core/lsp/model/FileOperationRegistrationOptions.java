/*
 * Registration options: the filters that select which file operations are reported.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class FileOperationRegistrationOptions {
	private List<FileOperationFilter> filters;

	public void setFilters(List<FileOperationFilter> filters) {
		this.filters = filters;
	}
}
