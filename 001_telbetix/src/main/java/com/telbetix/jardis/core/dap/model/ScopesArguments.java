/*
 * Arguments of a scopes request: frameId names the stack frame whose scopes are wanted.
 */
package com.telbetix.jardis.core.dap.model;

public class ScopesArguments {
	private int frameId;

	public int getFrameId() {
		return frameId;
	}

	@Override
	public String toString() {
		return "ScopesArguments{" + "frameId=" + frameId + '}';
	}
}
