/*
 * A source file named by name and path. path is the only field with a getter, so it is the only
 * one Java code reads back.
 */
package com.telbetix.jardis.core.dap.model;

public class Source {
	private String name;
	private String path;

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "Source{" + "name=" + name + ", " + "path=" + path + '}';
	}
}
