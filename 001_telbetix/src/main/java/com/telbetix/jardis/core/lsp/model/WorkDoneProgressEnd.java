/*
 * The last value of a work-done progress; kind is fixed to "end".
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressEnd {
	private String kind = "end";
	private String message;

	public void setMessage(String message) {
		this.message = message;
	}
}
