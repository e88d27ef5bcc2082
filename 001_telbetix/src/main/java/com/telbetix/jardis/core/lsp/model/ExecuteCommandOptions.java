/*
 * Server option listing the command ids the server can execute.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class ExecuteCommandOptions {
	private List<String> commands;

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}
}
