/*
 * One variable as the client sees it: its name and its value as text. Its variablesReference is
 * the handle a variables request takes to list its children, and namedVariables is how many named
 * children it has.
 */
package com.telbetix.jardis.core.dap.model;

public class Variable {
	private String name;
	private String value;
	private int variablesReference;
	/**
	 * Has a setter but no getter, so toString is the only code that reads it back.
	 */
	private int namedVariables;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getVariablesReference() {
		return variablesReference;
	}

	public void setVariablesReference(int variablesReference) {
		this.variablesReference = variablesReference;
	}

	public void setNamedVariables(int namedVariables) {
		this.namedVariables = namedVariables;
	}

	@Override
	public String toString() {
		return "Variable{" + "name=" + name + ", " + "value=" + value + ", " + "variablesReference=" + variablesReference + ", " + "namedVariables=" + namedVariables + '}';
	}
}
