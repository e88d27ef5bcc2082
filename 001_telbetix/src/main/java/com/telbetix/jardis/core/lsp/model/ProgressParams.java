/*
 * Progress notification parameters: the token naming the progress and its value.
 */
package com.telbetix.jardis.core.lsp.model;

public class ProgressParams<T, V> {
	private T token;
	private V value;

	public void setToken(T token) {
		this.token = token;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
