/*
 * A JSON-RPC request message, generic in the types of its id and its params.
 */
package com.telbetix.jardis.core.lsp.model;

public class RequestMessage<I, P> {
	/**
	 * No setter changes it, so every request carries version 2.0.
	 */
	private String jsonrpc = "2.0";
	private I id;
	private String method;
	private P params;

	public I getId() {
		return id;
	}

	public void setId(I id) {
		this.id = id;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(P params) {
		this.params = params;
	}
}
