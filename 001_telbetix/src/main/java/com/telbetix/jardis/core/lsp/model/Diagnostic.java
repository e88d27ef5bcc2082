/*
 * One problem on a range of a document: its severity, the tool that found it (source), and a
 * message.
 */
package com.telbetix.jardis.core.lsp.model;

/**
 * severity is the LSP number: 1 error, 2 warning, 3 information, 4 hint.
 */
public class Diagnostic {
	private Range range;
	/**
	 * Stays 0 unless set, and 0 is none of the four severity numbers.
	 */
	private int severity;
	private String source;
	private String message;

	public void setRange(Range range) {
		this.range = range;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
