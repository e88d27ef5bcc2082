/*
 * Execution context that prints each response line to standard output.
 */
package com.telbetix.runtimeproto.core;

public class StdoutExecutionContext extends ExecutionContext {

	@Override
	public void writeResponse(String info) {
		System.out.println(info);
	}

}
