/*
 * The first value of a work-done progress, with kind fixed to "begin". It carries a title, an
 * optional message, and whether the client may cancel the work.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressBegin {
	private String kind = "begin";
	private String title;
	private String message;
	/**
	 * False unless set, so a cancel control is offered only after setCancellable(true).
	 */
	private boolean cancellable;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}
}
