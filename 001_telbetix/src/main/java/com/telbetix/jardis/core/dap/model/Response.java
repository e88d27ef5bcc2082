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
}
