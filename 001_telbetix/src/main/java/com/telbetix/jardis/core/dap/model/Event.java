package com.telbetix.jardis.core.dap.model;

/**
 * A message the adapter sends on its own: event is its name.
 */
public class Event {
	private int seq;
	private final String type = "event";
	private final String event;

	protected Event(String event) {
		this.event = event;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
