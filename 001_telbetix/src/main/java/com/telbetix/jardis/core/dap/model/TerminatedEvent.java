/*
 * Event named "terminated"; it has no body and no fields of its own.
 */
package com.telbetix.jardis.core.dap.model;

public class TerminatedEvent extends Event {

	public TerminatedEvent() {
		super("terminated");
	}
}
