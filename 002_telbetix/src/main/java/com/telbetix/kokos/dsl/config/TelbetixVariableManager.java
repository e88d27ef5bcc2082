/*
 * Variable manager whose entity OAV and cache lookups both go unchanged to the callback held by
 * KokosScpConfiguration; if no callback is set, both fail with NullPointerException.
 */
package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;

import java.util.Map;

public class TelbetixVariableManager extends ITelbetixVariableManager {

	public TelbetixVariableManager(Fun fun, ExecutionContext context) {
		super(fun,context);
	}

	@Override
	public Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oavId) throws Exception {
		return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromEntityOav(context, type, parameter, code, oavId);
	}

	@Override
	public String resolveFromCache(ExecutionContext context, String variableName) throws Exception {
		return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromCache(context, variableName);
	}

}
