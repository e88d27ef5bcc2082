package com.telbetix.jardis.core.dap.model;

/**
 * A request of the client. type is always "request".
 */
public class Request {
	private int seq;
	private String type = "request";
	private String command;
	private Object arguments;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setArguments(Object arguments) {
		this.arguments = arguments;
	}
}
