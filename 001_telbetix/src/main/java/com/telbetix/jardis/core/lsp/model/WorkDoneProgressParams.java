/*
 * Params that can carry a token for reporting work-done progress.
 */
package com.telbetix.jardis.core.lsp.model;

public interface WorkDoneProgressParams<T> {

	T getWorkDoneToken();

	void setWorkDoneToken(T workDoneToken);
}
