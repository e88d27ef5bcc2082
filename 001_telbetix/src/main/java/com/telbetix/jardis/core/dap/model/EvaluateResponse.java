/*
 * Evaluate reply carrying the result text. variablesReference stays 0, and a null result is left
 * out.
 */
package com.telbetix.jardis.core.dap.model;

public class EvaluateResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private String result;
		private int variablesReference;

		public void setResult(String result) {
			this.result = result;
		}
	}
}
