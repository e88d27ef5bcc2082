/*
 * One named scope of a stack frame. A variables request uses its variablesReference as the handle
 * to list the scope's contents.
 */
package com.telbetix.jardis.core.dap.model;

public class Scope {
	private String name;
	private int variablesReference;
	private boolean expensive;

	public void setName(String name) {
		this.name = name;
	}

	public void setVariablesReference(int variablesReference) {
		this.variablesReference = variablesReference;
	}
}
