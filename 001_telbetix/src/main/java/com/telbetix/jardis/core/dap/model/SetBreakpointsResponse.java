/*
 * Answer to setBreakpoints. The body is made with the response, and addBreakpoint appends one
 * Breakpoint at a time in the order the caller adds them.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class SetBreakpointsResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<Breakpoint> breakpoints = new ArrayList<>();

		public void addBreakpoint(Breakpoint breakpoint) {
			breakpoints.add(breakpoint);
		}
	}
}
