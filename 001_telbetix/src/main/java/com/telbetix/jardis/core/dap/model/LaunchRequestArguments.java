/*
 * Launch arguments decoded by Gson. program stays null and noDebug false when the client omits
 * them.
 */
package com.telbetix.jardis.core.dap.model;

public class LaunchRequestArguments {
	private String program;
	private boolean noDebug;

	public String getProgram() {
		return program;
	}

	public boolean isNoDebug() {
		return noDebug;
	}

	@Override
	public String toString() {
		return "LaunchRequestArguments{" + "program=" + program + ", " + "noDebug=" + noDebug + '}';
	}
}
