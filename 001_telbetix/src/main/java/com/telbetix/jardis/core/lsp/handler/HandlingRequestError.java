package com.telbetix.jardis.core.lsp.handler;

/**
 * A request the handler cannot answer, with the JSON-RPC error code of its response.
 */
public class HandlingRequestError extends Exception {

	private final int responseErrorCode;

	public HandlingRequestError(int responseErrorCode, Throwable cause) {
		super(cause.getMessage(), cause);
		this.responseErrorCode = responseErrorCode;
	}

	public HandlingRequestError(int responseErrorCode, String message) {
		super(message);
		this.responseErrorCode = responseErrorCode;
	}

	public int getResponseErrorCode() {
		return responseErrorCode;
	}
}
