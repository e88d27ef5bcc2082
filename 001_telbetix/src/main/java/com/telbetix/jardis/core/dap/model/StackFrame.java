/*
 * One stack frame: id, name, source file and line. column has no setter, so Java code leaves it at
 * its default 0.
 */
package com.telbetix.jardis.core.dap.model;

public class StackFrame {
	private int id;
	private String name;
	private Source source;
	private int line;
	private int column;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public void setLine(int line) {
		this.line = line;
	}
}
