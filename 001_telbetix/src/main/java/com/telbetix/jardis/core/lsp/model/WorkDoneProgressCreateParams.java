/*
 * Request asking the client to create progress under the given token.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressCreateParams<T> {
	private T token;

	public void setToken(T token) {
		this.token = token;
	}
}
