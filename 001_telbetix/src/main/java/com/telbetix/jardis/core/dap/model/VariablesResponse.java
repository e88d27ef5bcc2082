/*
 * Answer to a variables request. The body exists from construction, and setVariables swaps in the
 * list to send in place of the empty default.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class VariablesResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<Variable> variables = new ArrayList<>();

		public void setVariables(List<Variable> variables) {
			this.variables = variables;
		}
	}
}
