/*
 * Callback for the client cancelling work-done progress by token; the default ignores it.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCancelParams;

public interface WindowHandler {

	default void onWorkDoneProgressCancel(WorkDoneProgressCancelParams params) throws HandlingRequestError {
	}
}
