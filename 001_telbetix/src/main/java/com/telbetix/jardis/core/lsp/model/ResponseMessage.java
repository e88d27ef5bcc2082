/*
 * A JSON-RPC answer: the id of the request it answers, and a result or an error.
 */
package com.telbetix.jardis.core.lsp.model;

public class ResponseMessage {
	/**
	 * Unlike jsonrpc in the other message types, this has no default and must be set with
	 * setJsonrpc.
	 */
	private String jsonrpc;
	private Object id;
	private Object result;
	private ResponseError error;

	public void setJsonrpc(String jsonrpc) {
		this.jsonrpc = jsonrpc;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * The only getter, so callers can tell whether an answer carries an error.
	 */
	public ResponseError getError() {
		return error;
	}

	public void setError(ResponseError error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "ResponseMessage{" + "jsonrpc=" + jsonrpc + ", " + "id=" + id + ", " + "result=" + result + ", " + "error=" + error + '}';
	}
}
