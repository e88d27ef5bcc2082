/*
 * A JSON-RPC notification: a method and params but no id, so no answer comes back. jsonrpc is
 * fixed at "2.0".
 */
package com.telbetix.jardis.core.lsp.model;

public class NotificationMessage {
	private String jsonrpc = "2.0";
	private String method;
	private Object params;

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(Object params) {
		this.params = params;
	}
}
