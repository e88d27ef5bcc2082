package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;

public class DapHandlersUtils {

	/**
	 * The capabilities of the adapter: the client sends configurationDone after the breakpoints,
	 * and may set variables and evaluate names on hover.
	 */
	public static InitializeResponse createInitializeResponse(InitializeRequestArguments arguments, Context context) {
		InitializeResponse initializeResponse = new InitializeResponse();
		initializeResponse.getBody().setSupportsConfigurationDoneRequest(true);
		initializeResponse.getBody().setSupportsSetVariable(true);
		initializeResponse.getBody().setSupportsEvaluateForHovers(true);
		return initializeResponse;
	}
}
