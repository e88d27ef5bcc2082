/*
 * A middle value of a work-done progress, with kind "report", a message and a percentage.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressReport {
	private String kind = "report";
	private String message;
	/**
	 * Stays 0 unless set.
	 */
	private int percentage;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
}
