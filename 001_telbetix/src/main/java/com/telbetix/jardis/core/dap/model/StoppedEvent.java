/*
 * Event named "stopped". Its body is made with the event, and callers fill it with a reason and a
 * thread id.
 */
package com.telbetix.jardis.core.dap.model;

public class StoppedEvent extends Event {

	private final StoppedEventBody body = new StoppedEventBody();

	public StoppedEvent() {
		super("stopped");
	}

	public StoppedEventBody getBody() {
		return body;
	}
}
