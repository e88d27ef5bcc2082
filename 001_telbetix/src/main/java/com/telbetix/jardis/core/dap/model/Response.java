package com.telbetix.jardis.core.dap.model;

/**
 * The answer to a request: the channel callback fills seq, request_seq, success and command.
 */
public class Response {
	private int seq;
	private String type = "response";
	private int request_seq;
	private boolean success;
	private String command;
	private String message;

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setRequestSeq(int requestSeq) {
		this.request_seq = requestSeq;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
