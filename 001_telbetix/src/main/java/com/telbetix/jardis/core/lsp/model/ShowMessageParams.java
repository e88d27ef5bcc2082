/*
 * A message the client shows to the user, with its MessageType severity.
 */
package com.telbetix.jardis.core.lsp.model;

public class ShowMessageParams {
	private MessageType type;
	private String message;

	public void setType(MessageType type) {
		this.type = type;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
