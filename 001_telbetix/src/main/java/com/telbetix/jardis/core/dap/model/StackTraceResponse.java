/*
 * Answer to stackTrace. getStackFrames returns the live list, so callers add frames through it,
 * and the order they add them is the order kept.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class StackTraceResponse extends Response {

	private final Body body = new Body();

	public Body getBody() {
		return body;
	}

	public static class Body {
		private List<StackFrame> stackFrames = new ArrayList<>();

		public List<StackFrame> getStackFrames() {
			return stackFrames;
		}
	}
}
