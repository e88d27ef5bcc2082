/*
 * A dynamic capability registration: an id to unregister it by later, the method it covers, and
 * its options.
 */
package com.telbetix.jardis.core.lsp.model;

public class Registration<T> {
	private String id;
	private String method;
	private T registerOptions;

	public void setId(String id) {
		this.id = id;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setRegisterOptions(T registerOptions) {
		this.registerOptions = registerOptions;
	}
}
