package com.telbetix.jardis.core.dap.model;

/**
 * Tells the client that it may send its configuration: breakpoints, then configurationDone.
 */
public class InitializedEvent extends Event {

	public InitializedEvent() {
		super("initialized");
	}
}
