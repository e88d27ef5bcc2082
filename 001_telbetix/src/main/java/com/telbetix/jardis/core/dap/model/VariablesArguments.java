/*
 * Arguments of a variables request: variablesReference picks the scope or variable whose children
 * are listed.
 */
package com.telbetix.jardis.core.dap.model;

public class VariablesArguments {
	private int variablesReference;

	public int getVariablesReference() {
		return variablesReference;
	}

	@Override
	public String toString() {
		return "VariablesArguments{" + "variablesReference=" + variablesReference + '}';
	}
}
