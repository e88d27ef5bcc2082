/*
 * An immutable code action: a title, its kind, and the command it runs.
 */
package com.telbetix.jardis.core.lsp.model;

public class CodeAction {
	private final String title;
	private final CodeActionKind kind;
	private final Command command;

	public CodeAction(String title, CodeActionKind kind, Command command) {
		this.title = title;
		this.kind = kind;
		this.command = command;
	}
}
