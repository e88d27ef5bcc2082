/*
 * A breakpoint the client asks for, given only by its line.
 */
package com.telbetix.jardis.core.dap.model;

public class SourceBreakpoint {
	private int line;

	public int getLine() {
		return line;
	}
}
