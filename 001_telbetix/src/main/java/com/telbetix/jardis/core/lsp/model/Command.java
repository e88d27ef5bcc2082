/*
 * An immutable command: the title shown for it, the command id to run, and the arguments passed to
 * it.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class Command {
	private final String title;
	private final String command;
	private final List<Object> arguments;

	public Command(String title, String command, List<Object> arguments) {
		this.title = title;
		this.command = command;
		this.arguments = arguments;
	}
}
