/*
 * Initialize reply whose body lists the adapter's capabilities as booleans. Every flag starts
 * false, and Gson writes false values too, so the client sees all three flags explicitly.
 * DapHandlersUtils sets all three to true. The body is final and created with the response.
 */
package com.telbetix.jardis.core.dap.model;

public class InitializeResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private boolean supportsConfigurationDoneRequest;
		private boolean supportsSetVariable;
		private boolean supportsEvaluateForHovers;

		public void setSupportsConfigurationDoneRequest(boolean supportsConfigurationDoneRequest) {
			this.supportsConfigurationDoneRequest = supportsConfigurationDoneRequest;
		}

		public void setSupportsSetVariable(boolean supportsSetVariable) {
			this.supportsSetVariable = supportsSetVariable;
		}

		public void setSupportsEvaluateForHovers(boolean supportsEvaluateForHovers) {
			this.supportsEvaluateForHovers = supportsEvaluateForHovers;
		}
	}
}
