package com.telbetix.jardis.core.lsp.model;

public class Position {
	private int line;
	private int character;

	public Position(int line, int character) {
		this.line = line;
		this.character = character;
	}

	public int getLine() {
		return line;
	}

	public int getCharacter() {
		return character;
	}

	@Override
	public String toString() {
		return "Position{" + "line=" + line + ", " + "character=" + character + '}';
	}
}
