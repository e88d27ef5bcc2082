/*
 * DAP command names, each paired with its protocol spelling, because continue is a Java keyword
 * and needs the underscore. For example, _continue.getSerializedValue() returns "continue", while
 * each other constant returns its own name.
 */
package com.telbetix.jardis.core.dap.model;

public enum Command {
	initialize("initialize"), launch("launch"), attach("attach"), setBreakpoints("setBreakpoints"), breakpointLocations("breakpointLocations"), configurationDone("configurationDone"), threads("threads"), stackTrace("stackTrace"), scopes("scopes"), variables("variables"), setVariable("setVariable"), evaluate("evaluate"), next("next"), stepIn("stepIn"), _continue("continue"), disconnect("disconnect");

	private final String serializedValue;

	Command(String serializedValue) {
		this.serializedValue = serializedValue;
	}

	/**
	 * The command as the protocol spells it.
	 */
	public String getSerializedValue() {
		return serializedValue;
	}
}
