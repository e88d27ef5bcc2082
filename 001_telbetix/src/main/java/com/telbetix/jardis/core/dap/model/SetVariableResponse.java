/*
 * Answer to setVariable; its body holds the variable's value as text after the change.
 */
package com.telbetix.jardis.core.dap.model;

public class SetVariableResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private String value;

		public void setValue(String value) {
			this.value = value;
		}
	}
}
