/*
 * Cancel request for work-done progress, naming the progress by its token.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressCancelParams {
	private String token;

	public String getToken() {
		return token;
	}
}
