package com.telbetix.jardis.core.lsp.model;

import java.util.Objects;

/**
 * A link in a document; target is set when the link is resolved, data names what it points at.
 */
public class DocumentLink<T> {
	private Range range;
	private String target;
	private T data;

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DocumentLink<?> that)) {
			return false;
		}
		return Objects.equals(range, that.range) && Objects.equals(target, that.target) && Objects.equals(data, that.data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(range, target, data);
	}

	@Override
	public String toString() {
		return "DocumentLink{" + "range=" + range + ", " + "target=" + target + ", " + "data=" + data + '}';
	}
}
