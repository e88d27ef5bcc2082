/*
 * Why execution stopped, and in which thread.
 */
package com.telbetix.jardis.core.dap.model;

public class StoppedEventBody {
	private Reason reason;
	/**
	 * long, matching the long id of Thread.
	 */
	private long threadId;

	public enum Reason {
		breakpoint, step, entry
	}

	public void setReason(Reason reason) {
		this.reason = reason;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}
}
