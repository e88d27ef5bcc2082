/*
 * Arguments of a setVariable request: variablesReference names the container, name picks the
 * variable in it, and value is the new value as text.
 */
package com.telbetix.jardis.core.dap.model;

public class SetVariableArguments {
	private int variablesReference;
	private String name;
	private String value;

	public int getVariablesReference() {
		return variablesReference;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "SetVariableArguments{" + "variablesReference=" + variablesReference + ", " + "name=" + name + ", " + "value=" + value + '}';
	}
}
