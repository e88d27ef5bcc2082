/*
 * Params that can carry a token for streaming partial results.
 */
package com.telbetix.jardis.core.lsp.model;

public interface PartialResultParams<T> {

	T getPartialResultToken();

	void setPartialResultToken(T partialResultToken);
}
