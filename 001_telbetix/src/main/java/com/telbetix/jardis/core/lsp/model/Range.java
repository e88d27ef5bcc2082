/*
 * A span from a start Position to an end Position, compared by value.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

public class Range {
	private Position start;
	private Position end;

	public Range(Position start, Position end) {
		this.start = start;
		this.end = end;
	}

	public Position getStart() {
		return start;
	}

	public Position getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Range that)) {
			return false;
		}
		// Objects.equals accepts null, so two ranges that both have a null start or end can still
		// be equal.
		return Objects.equals(start, that.start) && Objects.equals(end, that.end);
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	@Override
	public String toString() {
		return "Range{" + "start=" + start + ", " + "end=" + end + '}';
	}
}
