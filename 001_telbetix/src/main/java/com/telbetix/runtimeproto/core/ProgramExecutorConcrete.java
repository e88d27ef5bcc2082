/*
 * Executor whose call and submit do nothing; every other operation is inherited from
 * ProgramExecutorAdapter.
 */
package com.telbetix.runtimeproto.core;

public class ProgramExecutorConcrete extends ProgramExecutorAdapter {

	@Override
	public void call(String instruction, ExecutionContext executionContext) {
	}

	@Override
	public void submit(String instruction, ExecutionContext executionContext) {
	}


}
