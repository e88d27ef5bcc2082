/*
 * A breakpoint sent back to the client. line stays 0 until set.
 */
package com.telbetix.jardis.core.dap.model;

public class Breakpoint {
	private boolean verified;
	private int line;

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setLine(int line) {
		this.line = line;
	}
}
