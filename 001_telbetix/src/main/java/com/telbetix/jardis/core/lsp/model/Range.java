package com.telbetix.jardis.core.lsp.model;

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
	public String toString() {
		return "Range{" + "start=" + start + ", " + "end=" + end + '}';
	}
}
