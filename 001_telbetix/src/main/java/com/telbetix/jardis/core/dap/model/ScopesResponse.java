/*
 * Answer to a scopes request. Its body exists from construction, so getBody never returns null,
 * and setScopes replaces the empty default list.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class ScopesResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<Scope> scopes = new ArrayList<>();

		public void setScopes(List<Scope> scopes) {
			this.scopes = scopes;
		}
	}
}
