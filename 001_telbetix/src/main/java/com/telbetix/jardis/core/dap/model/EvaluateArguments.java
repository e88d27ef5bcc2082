/*
 * Evaluate arguments from Gson. frameId is 0 and expression is null when the client leaves them
 * out.
 */
package com.telbetix.jardis.core.dap.model;

public class EvaluateArguments {
	private int frameId;
	private String expression;

	public int getFrameId() {
		return frameId;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return "EvaluateArguments{" + "frameId=" + frameId + ", " + "expression=" + expression + '}';
	}
}
