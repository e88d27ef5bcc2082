/*
 * A zero-based line and character position. It has no setters, so its values stay as constructed,
 * and it is compared by value.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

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
	public boolean equals(Object o) {
		if (!(o instanceof Position that)) {
			return false;
		}
		// Equal only when both line and character match. This keeps equals consistent with
		// hashCode, so positions work as hash keys.
		return line == that.line && character == that.character;
	}

	@Override
	public int hashCode() {
		return Objects.hash(line, character);
	}

	@Override
	public String toString() {
		return "Position{" + "line=" + line + ", " + "character=" + character + '}';
	}
}
