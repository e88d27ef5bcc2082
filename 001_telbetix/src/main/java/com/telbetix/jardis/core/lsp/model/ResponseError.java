/*
 * The error part of a JSON-RPC answer: a numeric code, a message and optional extra data. toString
 * prints all three.
 */
package com.telbetix.jardis.core.lsp.model;

public class ResponseError {
	private int code;
	private String message;
	private Object data;

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "ResponseError{" + "code=" + code + ", " + "message=" + message + ", " + "data=" + data + '}';
	}
}
