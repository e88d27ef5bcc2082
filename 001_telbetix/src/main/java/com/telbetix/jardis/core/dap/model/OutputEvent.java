/*
 * Output event, named "output" through the Event constructor. Its body carries the text plus an
 * optional category, group and source position. Callers fill a Body with its setters and attach it
 * with setBody.
 */
package com.telbetix.jardis.core.dap.model;

public class OutputEvent extends Event {

	/**
	 * Null until setBody is called, and there is no getter to read it back.
	 */
	private Body body;

	public OutputEvent() {
		super("output");
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public static class Body<T> {
		private Category category;
		private String output;
		private Group group;
		private Source source;
		/**
		 * line and column stay 0 unless set.
		 */
		private int line;
		private int column;

		public void setCategory(Category category) {
			this.category = category;
		}

		public void setOutput(String output) {
			this.output = output;
		}

		public void setGroup(Group group) {
			this.group = group;
		}

		public void setSource(Source source) {
			this.source = source;
		}

		public void setLine(int line) {
			this.line = line;
		}

		public void setColumn(int column) {
			this.column = column;
		}
	}
}
