/*
 * Arguments of a setBreakpoints request: the source file and the lines to break at.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class SetBreakpointsArguments {
	private Source source;
	/**
	 * Empty by default, so a newly made object yields an empty list, not null.
	 */
	private List<SourceBreakpoint> breakpoints = new ArrayList<>();

	public Source getSource() {
		return source;
	}

	public List<SourceBreakpoint> getBreakpoints() {
		return breakpoints;
	}

	@Override
	public String toString() {
		return "SetBreakpointsArguments{" + "source=" + source + ", " + "breakpoints=" + breakpoints + '}';
	}
}
